/*
 * Shows the last onboarding step, asking for one-time consent to use the user's reports in
 * research. A single local boolean, false by default, is toggled by the checkbox card and only
 * read when Continue is pressed, which passes it to onDecide. Back navigation goes to onBack.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.CheckCard
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton

/** Consimțământul punctual de cercetare: doar bifa "Da" — implicit NU. */
@Composable
fun ResearchConsentScreen(
    onDecide: (agreed: Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // Starts false so consent is never assumed, and survives recomposition only while this screen
    // stays composed.
    var checked by remember { mutableStateOf(false) }
    AppScreen(
        title = "Ne lași să folosim rapoartele tale în cercetare?",
        stepLabel = "Bun venit · 4 din 4",
        description = "Rapoartele ar fi folosite fără numele tău, doar cu un cod.",
        onBack = onBack,
        bottomBar = { PrimaryButton(text = "Continuă", onClick = { onDecide(checked) }) },
    ) {
        // The card writes each toggle into checked. The button lambda reads that value at click
        // time, so onDecide gets the latest choice.
        CheckCard(
            label = "Da, sunt de acord",
            checked = checked,
            onCheckedChange = { checked = it },
        )
        Spacer(Modifier.height(14.dp))
        // The note tells the user that skipping consent still lets them create the account and
        // agree later from Profile.
        InfoNote(
            "Rapoartele se pot trimite doar cu acest acord, pentru că sunt folosite în " +
                "cercetare. Dacă nu bifezi acum, îți poți face contul și poți da acordul " +
                "mai târziu, din Profil. Te poți retrage oricând.",
        )
    }
}
