/*
 * Holds a coordinate pair with an optional label, visible only within this module.
 */
package ro.rensavex.app.ui.report

internal data class GeoHit(
    val lat: Double,
    val lon: Double,
    val label: String?,
)
