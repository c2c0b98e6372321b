/*
 * Builds the onboarding step labelled two of four: AppScreen gets a title, back handler, bottom
 * button and ProjectIntroScreenContent. A helper row lays an icon tile beside wrapping text.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.IconTile
import ro.rensavex.app.ui.components.PrimaryButton

@Composable
fun ProjectIntroScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    // Continuing only invokes onContinue, so this screen holds no navigation state; the caller
    // moves the flow forward.
    AppScreen(
        title = "Cum funcționează",
        stepLabel = "Bun venit · 2 din 4",
        onBack = onBack,
        bottomBar = { PrimaryButton("Continuă", onContinue) },
        content = ProjectIntroScreenContent,
    )
}

@Composable
internal fun IntroPoint(icon: ImageVector, text: String) {
    // Aligning to the top keeps the icon beside the first text line when the text runs over
    // several lines.
    Row(verticalAlignment = Alignment.Top) {
        IconTile(icon)
        Spacer(Modifier.width(14.dp))
        // weight(1f) claims the width left after the icon and spacer, so long text wraps in place.
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
    }
}
