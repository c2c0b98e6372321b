/*
 * Renders step 5 of the report flow, a single-choice list of perceived evolution options from
 * Taxonomy, with the choice stored in ReportViewModel.
 */
package ro.rensavex.app.ui.report

import androidx.compose.runtime.Composable
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.OptionList

@Composable
fun EvolutionStepScreen(reportViewModel: ReportViewModel, onBack: () -> Unit, onNext: () -> Unit) {
    // Next stays disabled while evolutionPerceived is null, so this step cannot be skipped.
    ReportStepScaffold(
        title = "S-a schimbat în ultima vreme?",
        step = 5,
        onBack = onBack,
        onNext = onNext,
        subtitle = "Spune-ne cum ți se pare că evoluează.",
        buttonEnabled = reportViewModel.evolutionPerceived != null,
    ) {
        OptionList(
            options = Taxonomy.EVOLUTION_OPTIONS.map { it.code to it.label },
            selected = reportViewModel.evolutionPerceived,
            onSelect = { reportViewModel.setEvolution(it) },
        )
    }
}
