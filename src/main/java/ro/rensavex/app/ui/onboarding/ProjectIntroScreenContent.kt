/*
 * Holds the project intro page body, under a ColumnScope receiver like the privacy page content.
 * Three IntroPoint entries cover noticing a ground change, reporting it in a few steps, and expert
 * review for research on the terrain in Slănic. All sit in one Column spaced 16 dp apart.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ro.rensavex.app.ui.components.InfoNote

val ProjectIntroScreenContent: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IntroPoint(
            icon = Icons.Filled.Visibility,
            text = "Vezi ceva neobișnuit: o crăpătură, pământ lăsat, un perete strâmb sau apă " +
                "apărută unde nu era.",
        )
        IntroPoint(
            icon = Icons.Filled.PhotoCamera,
            text = "Ne spui ce ai observat în câțiva pași: ce ai văzut, unde, o fotografie și când.",
        )
        IntroPoint(
            icon = Icons.Filled.Science,
            text = "Specialiștii verifică fiecare raport și îl folosesc în cercetarea despre terenul din Slănic.",
        )

        // Comes last, so the trial-version notice, which says the map of all observations comes
        // later, follows the three steps.
        InfoNote(
            text = "Aceasta este o versiune de încercare. Harta cu toate observațiile va fi " +
                "adăugată mai târziu.",
        )
    }
}
