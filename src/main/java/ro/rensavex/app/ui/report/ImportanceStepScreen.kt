/*
 * Renders step 6 of the report flow: a note framing the answer as personal perception, then a
 * single-choice list of Taxonomy severity options whose selection is written to ReportViewModel.
 */
package ro.rensavex.app.ui.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.OptionList

@Composable
fun ImportanceStepScreen(reportViewModel: ReportViewModel, onBack: () -> Unit, onNext: () -> Unit) {
    // Unlike the description step, this step has no skip: Next is enabled only once
    // severityPerceived is non-null.
    ReportStepScaffold(
        title = "Cât de important ți se pare?",
        step = 6,
        onBack = onBack,
        onNext = onNext,
        buttonEnabled = reportViewModel.severityPerceived != null,
    ) {
        InfoNote("Aceasta este percepția ta personală — nu o evaluare tehnică a riscului.")
        Spacer(Modifier.height(16.dp))
        OptionList(
            options = Taxonomy.SEVERITY_PERCEIVED_OPTIONS.map { it.code to it.label },
            selected = reportViewModel.severityPerceived,
            onSelect = { reportViewModel.setSeverity(it) },
        )
    }
}
