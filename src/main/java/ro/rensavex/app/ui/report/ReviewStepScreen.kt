/*
 * Renders the last report step as one card per answer, reading every value from ReportViewModel
 * and turning codes into labels through Taxonomy. Each card's edit link calls onEdit with the
 * route of the step that holds that answer, so navigation stays with the caller. isReadyToSubmit
 * decides both whether the submit button in the scaffold's extra slot is enabled and which note
 * closes the page. submitState only drives the button's loading spinner, and the button passes
 * onDone on to viewModel.submit.
 */
package ro.rensavex.app.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.Locale
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.ErrorNote
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SectionCard
import ro.rensavex.app.ui.navigation.NavRoutes

/**
 * Step 8: every answer with a link back to its step, then the submission, which saves the report
 * on the phone and queues it for sending.
 */
@Composable
fun ReviewStepScreen(viewModel: ReportViewModel, onEdit: (route: String) -> Unit, onDone: () -> Unit) {
    val submitState by viewModel.submitState.collectAsState()
    // Every state other than Idle counts as busy, so the button shows loading until the view model
    // sets the state back to Idle.
    val submitting = submitState != SubmitUiState.Idle
    val ready = viewModel.isReadyToSubmit()
    val siteType = viewModel.siteTypeCode

    // Coordinates take precedence over the unconfirmed flag. With both set, the first line is the
    // geocoded label or, failing that, both values to five decimals under Locale.ROOT, so the
    // separator is always a dot: 45.2351, 25.9412 gives "45.23510, 25.94120". The second line is
    // the confidence label. A trimmed, non-blank note is added as one more line in every case.
    val location = when {
        viewModel.latitude != null && viewModel.longitude != null -> listOf(
            viewModel.geocodedLabel
                ?: String.format(Locale.ROOT, "%.5f, %.5f", viewModel.latitude, viewModel.longitude),
            Taxonomy.labelForConfidence(viewModel.locationConfidenceClass),
        )
        viewModel.locationUnconfirmed -> listOf("Locul nu a fost găsit pe hartă; se stabilește după adresă.")
        else -> listOf("—")
    } + listOfNotNull(viewModel.locationNote.trim().takeIf { it.isNotBlank() }?.let { "Notă: $it" })

    // onNext is null because submitting is this step's way forward; back returns to the
    // description route.
    ReportStepScaffold(
        title = "Verifică raportul",
        step = 8,
        onBack = { onEdit(NavRoutes.REPORT_DESCRIPTION) },
        onNext = null,
        subtitle = "Poți modifica orice răspuns înainte de trimitere.",
        extra = {
            PrimaryButton(
                text = "Trimite raportul",
                onClick = { viewModel.submit(onDone) },
                enabled = ready,
                loading = submitting,
            )
        },
    ) {
        // The follow-up note needs both a label and a site id; a label alone shows nothing.
        viewModel.followUpLabel?.takeIf { viewModel.followUpSiteId != null }?.let {
            InfoNote("Raport de urmărire pentru același loc: $it", icon = Icons.Filled.History)
        }
        ReviewRow("Tip de loc", listOf(siteType?.let { Taxonomy.labelForSiteType(it) } ?: "—")) { onEdit(NavRoutes.REPORT_CATEGORY) }
        // The manifestation label is looked up under its site type, so both codes must be set;
        // otherwise the card shows a dash.
        ReviewRow(
            "Ce ai observat",
            listOf(
                if (siteType != null && viewModel.manifestationCode != null) {
                    Taxonomy.labelForManifestation(siteType, viewModel.manifestationCode!!)
                } else "—",
            ),
        ) { onEdit(NavRoutes.REPORT_CATEGORY) }
        ReviewRow("Locul", location) { onEdit(NavRoutes.REPORT_LOCATION) }
        // Romanian plural forms: 0 gives "Nicio fotografie", 1 gives "1 fotografie", and any other
        // count, such as 3, gives "3 fotografii".
        ReviewRow(
            "Fotografii",
            listOf(viewModel.photoPaths.size.let { if (it == 0) "Nicio fotografie" else if (it == 1) "1 fotografie" else "$it fotografii" }),
        ) { onEdit(NavRoutes.REPORT_PHOTOS) }
        ReviewRow("Când", listOf(viewModel.observedTimeLabel())) { onEdit(NavRoutes.REPORT_TIME) }
        // The stored code is matched against the option list, so a null or unknown code finds
        // nothing and shows a dash; importance below works the same way.
        ReviewRow(
            "Evoluție",
            listOf(Taxonomy.EVOLUTION_OPTIONS.firstOrNull { it.code == viewModel.evolutionPerceived }?.label ?: "—"),
        ) { onEdit(NavRoutes.REPORT_EVOLUTION) }
        ReviewRow(
            "Importanță",
            listOf(Taxonomy.SEVERITY_PERCEIVED_OPTIONS.firstOrNull { it.code == viewModel.severityPerceived }?.label ?: "—"),
        ) { onEdit(NavRoutes.REPORT_IMPORTANCE) }
        ReviewRow("Descriere", listOf(viewModel.description.ifBlank { "—" })) { onEdit(NavRoutes.REPORT_DESCRIPTION) }

        // This is the same flag that enables the button, so the error note and the disabled button
        // always appear together.
        if (!ready) {
            ErrorNote("Mai lipsesc răspunsuri. Completează-le înainte de trimitere.")
        } else {
            InfoNote("Raportul se salvează pe telefon și se trimite când ai conexiune la internet.")
        }
    }
}

/** One answer: its label, its lines and a "Modifică" link to the step it came from. */
@Composable
private fun ReviewRow(label: String, lines: List<String>, onEdit: () -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the button leaves, which keeps the
            // edit link at the row's end.
            Column(Modifier.weight(1f)) {
                SectionLabel(label)
                // Only the first line is styled as the main value; later lines, such as the
                // location's confidence and note, use smaller, muted text.
                lines.forEachIndexed { i, line ->
                    Text(
                        line,
                        style = if (i == 0) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                        color = if (i == 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            TextButton(onClick = onEdit) { Text("Modifică") }
        }
    }
}
