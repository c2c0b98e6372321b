/*
 * Asks the user to confirm they are over 18. The "Da" button calls onConfirm18Plus directly, while
 * "Nu" only sets a local flag that shows a polite notice and keeps the user on this screen.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SecondaryButton

/** Ecran 1 — "Ai peste 18 ani?" — „Da" merge mai departe; „Nu" afișează un mesaj politicos. */
@Composable
fun AgeGateScreen(
    onConfirm18Plus: () -> Unit,
    onDecline: () -> Unit, // nefolosit deocamdată
    onBack: () -> Unit,
) {
    // Held with remember, so it survives recomposition but resets to false when the screen leaves
    // composition; nothing else sets it back.
    var declined by remember { mutableStateOf(false) }
    AppScreen(
        title = "Ai peste 18 ani?",
        stepLabel = "Bun venit · 1 din 4",
        description = "În această primă etapă, aplicația poate fi folosită doar de persoane adulte.",
        onBack = onBack,
        bottomBar = {
            PrimaryButton("Da, am peste 18 ani", onConfirm18Plus)
            SecondaryButton("Nu", onClick = { declined = true })
        },
        content = {
            if (declined) {
                // Appears only after "Nu" is tapped and then stays visible.
                InfoNote("Mulțumim pentru interes. Deocamdată, aplicația este doar pentru adulți.")
            }
        },
    )
}
