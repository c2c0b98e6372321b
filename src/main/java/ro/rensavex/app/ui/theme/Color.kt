package ro.rensavex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Dark green of the brand: headers, primary buttons, the notification accent. */
val Deep = Color(0xFF12352F)

/** Dark amber for text and outlines on light backgrounds. */
val WarmInk = Color(0xFF7A4A0C)

/** Amber accent: highlights and selected options. */
val Warm = Color(0xFFE8A33D)

/** Body text on light backgrounds. */
val Ink = Color(0xFF1C2321)

/** Pale earth tone behind cards and tiles. */
val TerrainSoft = Color(0xFFE9E3D5)

val Paper = Color(0xFFF7F4EE)
val ErrorRed = Color(0xFFB3261E)
