/*
 * Renders a centered placeholder screen: a fixed schedule icon above a caller-supplied title and
 * explanation, stacked vertically.
 */
package ro.rensavex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ro.rensavex.app.ui.components.IconTile

/**
 * Centered placeholder screen showing an icon, a title and an explanation.
 */
@Composable
internal fun PlaceholderTab(title: String, explanation: String) {
    // fillMaxSize together with Center arrangement centers the whole stack on the screen, and the
    // 32dp padding keeps long text away from the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is the same whatever title is passed.
        IconTile(icon = Icons.Filled.Schedule, size = 64)
        Spacer(Modifier.height(16.dp))
        // TextAlign.Center centers each wrapped line; horizontalAlignment only centers the text's
        // box.
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The onSurfaceVariant color makes the explanation look quieter than the title.
        Text(
            explanation,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
