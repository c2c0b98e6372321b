package ro.rensavex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A selected media file waiting to be attached to a draft or queued submission. */
@Entity(tableName = "evidence_drafts")
data class EvidenceDraftEntity(
    @PrimaryKey val clientEvidenceId: String,
    val ownerClientSubmissionId: String,
    val localFilePath: String,
    val evidenceType: String,
    val capturedAtExifIso: String?,
    val syncState: String,
    val syncErrorCode: String?,
    val syncAttemptCount: Int,
    val serverEvidenceId: String?,
    val createdAtMillis: Long,
)
