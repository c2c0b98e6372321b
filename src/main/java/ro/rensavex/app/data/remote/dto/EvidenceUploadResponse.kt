/*
 * Carries a required evidence id; the nullable replay flag defaults to null.
 */
package ro.rensavex.app.data.remote.dto

data class EvidenceUploadResponse(
    val evidence_id: String,
    val idempotent_replay: Boolean? = null,
)
