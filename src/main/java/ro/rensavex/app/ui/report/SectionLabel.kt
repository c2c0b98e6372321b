package ro.rensavex.app.ui.report

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.rensavex.app.ui.theme.WarmInk

/** A small uppercase label above a group of fields. */
@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelMedium, color = WarmInk)
}
