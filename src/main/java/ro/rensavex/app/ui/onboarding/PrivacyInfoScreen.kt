/*
 * Builds one onboarding step by handing a title, step label, back handler and Continue-style
 * bottom button to the shared AppScreen, which shows PrivacyInfoScreenContent. Also defines a row
 * that pairs an icon tile with wrapping body text.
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
fun PrivacyInfoScreen(
    onAcknowledge: () -> Unit,
    onBack: () -> Unit,
) {
    // The button only calls onAcknowledge, so the caller decides where the flow goes next; onBack
    // is passed to AppScreen for backward navigation.
    AppScreen(
        title = "Datele tale sunt protejate",
        stepLabel = "Bun venit · 3 din 4",
        onBack = onBack,
        bottomBar = { PrimaryButton("Am înțeles", onAcknowledge) },
        content = PrivacyInfoScreenContent,
    )
}

@Composable
internal fun PrivacyPoint(icon: ImageVector, text: String) {
    // Top alignment keeps the icon level with the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top) {
        IconTile(icon)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text all width left after the icon and 14 dp gap, so long text
        // wraps instead of pushing the icon out.
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
    }
}
