/*
 * Keeps observation reports and their photo evidence as local database rows first, and schedules a
 * background sync after each new row so the server is reached later. A draft's generated client
 * submission id is the key that evidence rows, screens and the sync code use to find it.
 * Server-assigned ids and statuses start null; refreshStatusesFromServer writes statuses back and
 * returns any open questions. Answers to those questions go straight to the API without a local
 * copy.
 */
package ro.rensavex.app.data.repository

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import ro.rensavex.app.data.SyncState
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.data.local.AppDatabase
import ro.rensavex.app.data.local.entity.EvidenceDraftEntity
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.data.remote.ApiService
import ro.rensavex.app.data.remote.dto.AnswerRequest
import ro.rensavex.app.data.remote.dto.OpenQuestionDto
import ro.rensavex.app.data.sync.SyncScheduler

class ObservationRepository(
    private val appContext: Context,
    private val api: ApiService,
    private val db: AppDatabase,
) {
    /**
     * Emits the full draft list again whenever the draft table changes, so screens follow sync
     * progress without polling.
     */
    fun observeMyReports(): Flow<List<ObservationDraftEntity>> = db.observationDraftDao().observeAll()

    fun observeEvidenceFor(clientSubmissionId: String): Flow<List<EvidenceDraftEntity>> =
        db.evidenceDraftDao().observeForObservation(clientSubmissionId)

    suspend fun createDraftAndEnqueue(
        existingSiteId: String?,
        existingPhenomenonId: String? = null,
        siteTypeCode: String,
        observedAtIso: String,
        observedTimePrecision: String,
        deviceCreatedAtIso: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
        locationConfidenceClass: String,
        locationMethod: String,
        locationCorrectedManually: Boolean,
        observedManifestationCode: String,
        evolutionPerceived: String,
        severityPerceived: String,
        description: String?,
        locationNote: String? = null,
    ): String {
        // This random id is returned to the caller, which must pass it to addEvidence to attach
        // photos to this draft.
        val id = UUID.randomUUID().toString()
        val draft = ObservationDraftEntity(
            clientSubmissionId = id,
            existingSiteId = existingSiteId,
            existingPhenomenonId = existingPhenomenonId,
            siteTypeCode = siteTypeCode,
            phenomenonTypeCode = siteTypeCode,
            observedAtIso = observedAtIso,
            observedTimePrecision = observedTimePrecision,
            deviceCreatedAtIso = deviceCreatedAtIso,
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyM,
            locationConfidenceClass = locationConfidenceClass,
            locationMethod = locationMethod,
            locationCorrectedManually = locationCorrectedManually,
            observedManifestationCode = observedManifestationCode,
            evolutionPerceived = evolutionPerceived,
            severityPerceived = severityPerceived,
            description = description,
            schemaVersion = "OS-01-v0.2",
            protocolVersion = "v1.3",
            taxonomyVersion = Taxonomy.TAXONOMY_VERSION,
            syncState = SyncState.QUEUED,
            syncErrorCode = null,
            syncRetryable = null,
            syncAttemptCount = 0,
            lastSyncAttemptAtMillis = null,
            serverObservationId = null,
            serverSiteId = null,
            serverPhenomenonId = null,
            processingStatus = null,
            participantStatusLabel = null,
            createdAtMillis = System.currentTimeMillis(),
            locationNote = locationNote,
        )
        // The row is inserted before scheduling so the sync run finds it; the scheduler only
        // receives the context, not the draft.
        db.observationDraftDao().insert(draft)
        SyncScheduler.scheduleSync(appContext)
        return id
    }

    /**
     * Every evidence row is typed PHOTO and starts QUEUED with zero attempts, like a new draft.
     */
    suspend fun addEvidence(clientSubmissionId: String, localFilePath: String, capturedAtExifIso: String?) {
        db.evidenceDraftDao().insert(
            EvidenceDraftEntity(
                clientEvidenceId = UUID.randomUUID().toString(),
                ownerClientSubmissionId = clientSubmissionId,
                localFilePath = localFilePath,
                evidenceType = "PHOTO",
                capturedAtExifIso = capturedAtExifIso,
                syncState = SyncState.QUEUED,
                syncErrorCode = null,
                syncAttemptCount = 0,
                serverEvidenceId = null,
                createdAtMillis = System.currentTimeMillis(),
            ),
        )
        SyncScheduler.scheduleSync(appContext)
    }

    /** Updates local statuses from the server and returns the open questions by observation id, or null on failure. */
    suspend fun refreshStatusesFromServer(): Map<String, OpenQuestionDto>? {
        return try {
            val resp = api.getMyObservations()
            // Each status is written using the server's observation_id, not the client submission
            // id.
            resp.observations.forEach {
                db.observationDraftDao().updateServerStatus(it.observation_id, it.processing_status, it.participant_status)
            }
            // Only observations that carry an open question appear, e.g. A with question q and B
            // with none give {A: q}; if an id repeats, toMap keeps the last one.
            resp.observations.mapNotNull { obs -> obs.open_question?.let { obs.observation_id to it } }.toMap()
        } catch (_: Exception) {
            null
        }
    }

    /** Deletes abandoned draft photos (no DB rows referencing that path). */
    suspend fun deleteAbandonedPhotos(paths: List<String>) {
        for (path in paths) {
            // A file is deleted only when no evidence row still points at its path; delete errors
            // and a false result are ignored.
            val unreferenced = db.evidenceDraftDao().countByPath(path) == 0
            if (unreferenced) runCatching { File(path).delete() }
        }
    }

    suspend fun requeueConsentRejected() {
        // A sync is scheduled only when at least one rejected draft was actually requeued.
        if (db.observationDraftDao().requeueConsentRejected() > 0) SyncScheduler.scheduleSync(appContext)
    }

    /** Sends the trimmed answer to an open question. */
    suspend fun answerQuestion(questionId: String, answer: String) {
        // Unlike the status refresh, API errors here are not caught and reach the caller.
        api.answerQuestion(questionId, AnswerRequest(answer_text = answer.trim()))
    }
}
