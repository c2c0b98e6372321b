/*
 * Reply to an observation create; site and phenomenon ids may be null, and idempotent_replay
 * defaults to null when not given.
 */
package ro.rensavex.app.data.remote.dto

data class ObservationCreateResponse(
    val observation_id: String,
    val client_submission_id: String,
    val site_id: String?,
    val phenomenon_id: String?,
    val processing_status: String,
    val idempotent_replay: Boolean? = null,
)
