/*
 * Reports a submission's state by client id; its other three fields may be null.
 */
package ro.rensavex.app.data.remote.dto

data class SubmissionStatusResponse(
    val client_submission_id: String,
    val received_at: String?,
    val observation_id: String?,
    val processing_status: String?,
)
