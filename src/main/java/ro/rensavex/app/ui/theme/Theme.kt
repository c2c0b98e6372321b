/*
 * Builds the app's one Material 3 theme from two font families loaded from bundled font resources,
 * a light color scheme and a typography derived from Material's defaults. The color scheme maps
 * the brand colors from Color.kt onto Material roles. RensaVexTheme hands the scheme and
 * typography to MaterialTheme, so composables inside it read them through
 * MaterialTheme.colorScheme and MaterialTheme.typography. No dark scheme is defined.
 */
package ro.rensavex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ro.rensavex.app.R

/**
 * Each font file is registered with its weight, so a style that asks for SemiBold or Bold picks
 * the matching file of the family.
 */
private val Headline = FontFamily(
    Font(R.font.barlow_semi_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_semi_condensed_bold, FontWeight.Bold),
)

private val Body = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_bold, FontWeight.Bold),
)

/** Codes and numbers, e.g. the participant code. */
val CodeFont = FontFamily(Font(R.font.ibm_plex_mono_medium, FontWeight.Medium))

/**
 * Roles not named here keep the values that lightColorScheme gives by default.
 */
private val Colors = lightColorScheme(
    primary = Deep,
    onPrimary = Color.White,
    secondary = Warm,
    onSecondary = Ink,
    secondaryContainer = TerrainSoft,
    onSecondaryContainer = Ink,
    tertiary = WarmInk,
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = TerrainSoft,
    onSurfaceVariant = Color(0xFF4A514E),
    outline = Color(0xFF8C8F86),
    error = ErrorRed,
)

private val base = Typography()

/**
 * Every style but labelSmall copies Material's default, keeping its size and line height and
 * swapping only the family and weight. Display styles are not passed, so they keep the default
 * font. labelSmall is built from scratch at 11 sp over a 16 sp line height.
 */
private val AppTypography = Typography(
    headlineLarge = base.headlineLarge.copy(fontFamily = Headline, fontWeight = FontWeight.Bold),
    headlineMedium = base.headlineMedium.copy(fontFamily = Headline, fontWeight = FontWeight.Bold),
    headlineSmall = base.headlineSmall.copy(fontFamily = Headline, fontWeight = FontWeight.SemiBold),
    titleLarge = base.titleLarge.copy(fontFamily = Headline, fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontFamily = Body, fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.copy(fontFamily = Body, fontWeight = FontWeight.SemiBold),
    bodyLarge = base.bodyLarge.copy(fontFamily = Body),
    bodyMedium = base.bodyMedium.copy(fontFamily = Body),
    bodySmall = base.bodySmall.copy(fontFamily = Body),
    labelLarge = base.labelLarge.copy(fontFamily = Body, fontWeight = FontWeight.SemiBold),
    labelMedium = base.labelMedium.copy(fontFamily = Body, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontFamily = Body, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp),
)

@Composable
fun RensaVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = AppTypography, content = content)
}
