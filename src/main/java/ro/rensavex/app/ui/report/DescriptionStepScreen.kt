/*
 * Renders step 7 of the report flow, a free-text description bound to the shared ReportViewModel;
 * each edit is written back to the view model, and the button label follows whether that text is
 * blank.
 */
package ro.rensavex.app.ui.report

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DescriptionStepScreen(reportViewModel: ReportViewModel, onBack: () -> Unit, onNext: () -> Unit) {
    // The step is optional: no buttonEnabled is passed, so Next always works, and a blank or
    // whitespace-only description labels it as skipping.
    ReportStepScaffold(
        title = "Vrei să mai spui ceva?",
        step = 7,
        onBack = onBack,
        onNext = onNext,
        subtitle = "De exemplu: de când ai observat, dacă s-a mărit, dacă după ploaie e mai rău. Poți sări peste acest pas.",
        buttonLabel = if (reportViewModel.description.isBlank()) "Sari peste" else "Continuă",
    ) {
        // Edits that would push the text past 4000 characters are dropped whole, not truncated:
        // with 3990 characters stored, pasting 20 more gives 4010, so updateDescription is not
        // called and the field keeps its 3990.
        OutlinedTextField(
            value = reportViewModel.description,
            onValueChange = { if (it.length <= 4000) reportViewModel.updateDescription(it) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp),
            label = { Text("Descrie ce ai observat…") },
            minLines = 5,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
