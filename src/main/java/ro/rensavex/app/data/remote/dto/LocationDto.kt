package ro.rensavex.app.data.remote.dto

// Locatie standard a unei observatii.
data class LocationDto(
    val latitude: Double?,
    val longitude: Double?,
    val accuracy_m: Double?,
    val confidence_class: String,
    val method: String,
    val corrected_manually: Boolean,
    val note: String? = null
)
