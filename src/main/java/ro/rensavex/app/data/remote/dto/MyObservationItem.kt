/*
 * Holds one observation with its timestamps, perceived traits, processing and participant status,
 * and evidence count. Only description, participant status code and open question may be null, and
 * the last two default to null.
 */
package ro.rensavex.app.data.remote.dto

data class MyObservationItem(
    val observation_id: String,
    val client_submission_id: String,
    val observed_at: String,
    val observed_manifestation: String,
    val evolution_perceived: String,
    val severity_perceived: String,
    val description: String?,
    val processing_status: String,
    val created_at: String,
    val site_type: String,
    val evidence_count: Int,
    val participant_status: String,
    val participant_status_code: String? = null,
    val open_question: OpenQuestionDto? = null
)
