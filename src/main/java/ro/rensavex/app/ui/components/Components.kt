package ro.rensavex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ro.rensavex.app.R
import ro.rensavex.app.ui.theme.Deep
import ro.rensavex.app.ui.theme.ErrorRed
import ro.rensavex.app.ui.theme.TerrainSoft
import ro.rensavex.app.ui.theme.Warm
import ro.rensavex.app.ui.theme.WarmInk

/** Closes the report being filled in and returns to the dashboard; AppNavHost provides it. */
val LocalCloseReport = compositionLocalOf<() -> Unit> { {} }

private val CardShape = RoundedCornerShape(14.dp)

/**
 * One screen of the app: back (and close) at the top, an optional step label, the title and its
 * description, the content, and the actions fixed at the bottom.
 */
@Composable
fun AppScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    stepLabel: String? = null,
    description: String? = null,
    onClose: (() -> Unit)? = null,
    scrollable: Boolean = true,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            if (onBack != null || onClose != null) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi") }
                    }
                    Spacer(Modifier.weight(1f))
                    if (onClose != null) {
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Închide raportul") }
                    }
                }
            }
            val body = Modifier.weight(1f).fillMaxWidth()
            Column(
                (if (scrollable) body.verticalScroll(rememberScrollState()) else body)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                stepLabel?.let {
                    Text(it.uppercase(), style = MaterialTheme.typography.labelMedium, color = WarmInk)
                }
                Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
                description?.let {
                    Text(it, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                content()
            }
            if (bottomBar != null) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = bottomBar,
                )
            }
        }
    }
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Deep, contentColor = Color.White),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        border = BorderStroke(1.5.dp, if (enabled) Deep else MaterialTheme.colorScheme.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Deep),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/** A text-only action of lower weight than the secondary button. */
@Composable
fun QuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier.fillMaxWidth()) { Text(text, color = WarmInk) }
}

/** A tick box on a card: the whole card toggles it. */
@Composable
fun CheckCard(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(if (checked) TerrainSoft else MaterialTheme.colorScheme.surface)
            .border(1.dp, if (checked) Deep else MaterialTheme.colorScheme.outline, CardShape)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

@Composable
fun InfoNote(text: String, modifier: Modifier = Modifier, icon: ImageVector = Icons.Filled.Info) {
    Note(text, icon, Deep, TerrainSoft, modifier)
}

@Composable
fun ErrorNote(text: String, modifier: Modifier = Modifier) {
    Note(text, Icons.Filled.ErrorOutline, ErrorRed, Color(0xFFFBE9E7), modifier)
}

@Composable
private fun Note(text: String, icon: ImageVector, tint: Color, background: Color, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().clip(CardShape).background(background).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** An icon on a soft square tile; size in dp. */
@Composable
fun IconTile(icon: ImageVector, size: Int = 44) {
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(12.dp)).background(TerrainSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size((size * 0.55f).dp), tint = Deep)
    }
}

/** The project's mark; size in dp. */
@Composable
fun BrandMark(size: Int = 40) {
    Image(painterResource(R.drawable.observator_mark), "Observator Slănic", Modifier.size(size.dp))
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, TerrainSoft, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Single choice among (code, label) pairs; [selected] is a code. */
@Composable
fun OptionList(options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (code, label) -> RadioRow(label, code == selected, { onSelect(code) }) }
    }
}

/** One radio choice in a card, with an optional [hint] under its label. */
@Composable
fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit, hint: String? = null) {
    Row(
        Modifier
            .choiceFrame(selected)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            hint?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** The card of a choice: tinted, with a strong border, while [selected]. */
@Composable
private fun Modifier.choiceFrame(selected: Boolean) = fillMaxWidth()
    .clip(CardShape)
    .background(if (selected) TerrainSoft else MaterialTheme.colorScheme.surface)
    .border(if (selected) 2.dp else 1.dp, if (selected) Deep else MaterialTheme.colorScheme.outline, CardShape)

/** A large choice with an icon, a title and a line under it. */
@Composable
fun OptionCard(title: String, isSelected: Boolean, onClick: () -> Unit, icon: ImageVector, sub: String? = null) {
    Row(
        Modifier
            .choiceFrame(isSelected)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            sub?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (isSelected) Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(Warm))
    }
}

/** The icon of a site type code of the taxonomy. */
fun siteTypeIcon(siteTypeCode: String): ImageVector = when (siteTypeCode) {
    "TEREN" -> Icons.Filled.Landscape
    "CLADIRE" -> Icons.Filled.Home
    "DRUM_INFRASTRUCTURA" -> Icons.Filled.Construction
    "FANTANA_APA" -> Icons.Filled.WaterDrop
    else -> Icons.Filled.QuestionMark
}
