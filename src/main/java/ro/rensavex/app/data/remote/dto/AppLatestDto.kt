package ro.rensavex.app.data.remote.dto

/** All fields are nullable. */
data class AppLatestDto(
    val version_code: Int? = null,
    val version_name: String? = null,
    val download_url: String? = null,
    val message: String? = null,
)
