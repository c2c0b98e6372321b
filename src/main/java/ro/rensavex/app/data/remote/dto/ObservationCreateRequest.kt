/*
 * Holds the fields sent to create one observation, with a client submission id and protocol,
 * taxonomy and schema versions.
 */
package ro.rensavex.app.data.remote.dto

/**
 * Only description may be null; every other field must be given.
 */
data class ObservationCreateRequest(
    val client_submission_id: String,
    val site: SiteRef,
    val phenomenon: PhenomenonRef,
    val observed_at: String,
    val observed_time_precision: String,
    val device_created_at: String,
    val location: LocationDto,
    val observed_manifestation: String,
    val evolution_perceived: String,
    val severity_perceived: String,
    val description: String?,
    val protocol_version: String,
    val taxonomy_version: String,
    val schema_version: String,
)
