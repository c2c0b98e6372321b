/*
 * Defines one Room table row per locally stored observation draft, keyed by a client-generated
 * submission id, combining the observed site, phenomenon, time and location data with sync status,
 * retry counters and the ids and status the server returns.
 */
package ro.rensavex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are stored in "observation_drafts". Inserting an existing clientSubmissionId collides on
 * the primary key. Times are kept as ISO strings, bookkeeping times as epoch millis, and
 * locationNote defaults to null so callers may omit it.
 */
@Entity(tableName = "observation_drafts")
data class ObservationDraftEntity(
    @PrimaryKey val clientSubmissionId: String,
    val existingSiteId: String?,
    val siteTypeCode: String,
    val existingPhenomenonId: String?,
    val phenomenonTypeCode: String?,
    val observedAtIso: String,
    val observedTimePrecision: String,
    val deviceCreatedAtIso: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double?,
    val locationConfidenceClass: String,
    val locationMethod: String,
    val locationCorrectedManually: Boolean,
    val observedManifestationCode: String,
    val evolutionPerceived: String,
    val severityPerceived: String,
    val description: String?,
    val protocolVersion: String,
    val taxonomyVersion: String,
    val schemaVersion: String,
    val syncState: String,
    val syncErrorCode: String?,
    val syncRetryable: Boolean?,
    val syncAttemptCount: Int,
    val lastSyncAttemptAtMillis: Long?,
    val serverObservationId: String?,
    val serverSiteId: String?,
    val serverPhenomenonId: String?,
    val processingStatus: String?,
    val participantStatusLabel: String?,
    val createdAtMillis: Long,
    val locationNote: String? = null,
)
