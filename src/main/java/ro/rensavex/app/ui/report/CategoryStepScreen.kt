package ro.rensavex.app.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.OptionCard
import ro.rensavex.app.ui.components.OptionList
import ro.rensavex.app.ui.components.RadioRow
import ro.rensavex.app.ui.components.siteTypeIcon

/**
 * Step 1 of the report: the kind of place, then what was seen there, then — for a choice with a
 * sub-question — its answer. Continue is enabled once a manifestation code exists, which
 * selectManifestationChoice or setManifestation set only when the answer is complete.
 */
@Composable
fun CategoryStepScreen(viewModel: ReportViewModel, onBack: () -> Unit, onContinue: () -> Unit) {
    val siteType = viewModel.siteTypeCode
    val choices = siteType?.let { Taxonomy.choicesFor(it) }.orEmpty()
    val chosen = choices.firstOrNull { it.code == viewModel.manifestationChoiceCode }

    ReportStepScaffold(
        title = "Ce ai observat?",
        step = 1,
        onBack = onBack,
        onNext = onContinue,
        subtitle = "Alege mai întâi unde ai observat schimbarea, apoi ce anume.",
        buttonEnabled = viewModel.manifestationCode != null,
    ) {
        SectionLabel("Unde")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Taxonomy.SITE_TYPES.forEach { type ->
                OptionCard(
                    title = type.label,
                    isSelected = type.code == siteType,
                    onClick = { viewModel.setSiteType(type.code) },
                    icon = siteTypeIcon(type.code),
                )
            }
        }

        if (siteType != null) {
            Spacer(Modifier.height(12.dp))
            SectionLabel("Ce anume")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                choices.forEach { choice ->
                    RadioRow(choice.label, choice.code == chosen?.code, { viewModel.selectManifestationChoice(choice) }, choice.hint)
                }
            }
        }

        if (chosen != null && chosen.hasSubQuestion) {
            Spacer(Modifier.height(12.dp))
            Text(chosen.subQuestion.orEmpty(), style = MaterialTheme.typography.titleMedium)
            OptionList(
                options = chosen.options.map { it.code to it.label },
                selected = viewModel.manifestationCode,
                onSelect = { viewModel.setManifestation(it) },
            )
        }
    }
}
