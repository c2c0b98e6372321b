package ro.rensavex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names used by some screens; each is one of the colours in Color.kt or the accent.
val deep: Color get() = Deep
val warmInk: Color get() = WarmInk

/** Amber accent: highlights and selected options. */
val warm = Color(0xFFE8A33D)

/** Body text on light backgrounds. */
val ink = Color(0xFF1C2321)
