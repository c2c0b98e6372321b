/*
 * Uploads locally drafted observations and their photo evidence to the server as a WorkManager
 * coroutine job on the IO dispatcher, doing nothing when LocalDataOwner says uploads are not
 * allowed. Observations are sent first so that each one's stored serverObservationId can be used
 * when its evidence files are posted as multipart uploads. Every row goes to UPLOADING, then to a
 * success state or SYNC_ERROR with an error code. A single shouldRetry flag, set by any network
 * failure or retryable HTTP status in either phase, decides whether the job asks WorkManager to
 * retry.
 */
package ro.rensavex.app.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.SyncState
import ro.rensavex.app.data.local.LocalDataOwner
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.data.remote.toApiException
import ro.rensavex.app.data.remote.dto.LocationDto
import ro.rensavex.app.data.remote.dto.NewPhenomenonRef
import ro.rensavex.app.data.remote.dto.NewSiteRef
import ro.rensavex.app.data.remote.dto.ObservationCreateRequest
import ro.rensavex.app.data.remote.dto.PhenomenonRef
import ro.rensavex.app.data.remote.dto.SiteRef

/**
 * Background sync — skipped entirely when local data may not be uploaded.
 *
 * Order:
 *   1. Observations first (to receive server_ids for evidence upload)
 *   2. Evidence files
 *
 * States:
 *   UPLOADING → RECEIVED (obs) / PROCESSED (evidence)
 *   on error  → SYNC_ERROR (observations also record a retryable flag)
 */
class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val db = ServiceLocator.database(applicationContext)
        val api = ServiceLocator.apiService(applicationContext)
        val obsDao = db.observationDraftDao()
        val evDao = db.evidenceDraftDao()

        // Returning success rather than retry here means WorkManager does not reschedule this run
        // while uploads are disallowed.
        if (!LocalDataOwner.mayUpload(applicationContext)) return@withContext Result.success()

        // Called before the pending queries so they see whatever these calls change.
        obsDao.recoverInterrupted()
        evDao.recoverInterrupted()

        // Shared by both loops; a failure never stops the loop, it only records that the whole job
        // should be retried once all rows are tried.
        var shouldRetry = false

        // ── 1. Sync observations ──────────────────────────────────
        val pendingObs = obsDao.getPendingForSync()
        for (entity in pendingObs) {
            obsDao.updateSyncState(entity.clientSubmissionId, SyncState.UPLOADING)
            try {
                val request = entity.toRequest()
                val response = api.createObservation(request)
                obsDao.markSynced(
                    id = entity.clientSubmissionId,
                    state = SyncState.RECEIVED,
                    serverObservationId = response.observation_id,
                    serverSiteId = response.site_id,
                    serverPhenomenonId = response.phenomenon_id,
                    processingStatus = response.processing_status
                )
            } catch (e: HttpException) {
                val apiEx = e.toApiException()
                // For example, a 503 gives true and requests a retry, while a 400 stores the error
                // with retryable = false and leaves the result unchanged.
                val retryable = isRetryable(apiEx.httpStatus)
                shouldRetry = shouldRetry || retryable
                obsDao.markSyncError(
                    id = entity.clientSubmissionId,
                    state = SyncState.SYNC_ERROR,
                    errorCode = apiEx.code,
                    retryable = retryable,
                    attemptAtMillis = System.currentTimeMillis()
                )
            } catch (e: IOException) {
                // Network unavailable — mark as retryable and retry the work later
                obsDao.markSyncError(
                    id = entity.clientSubmissionId,
                    state = SyncState.SYNC_ERROR,
                    errorCode = "NETWORK_UNAVAILABLE",
                    retryable = true,
                    attemptAtMillis = System.currentTimeMillis()
                )
                // Network errors are always treated as retryable, unlike HTTP errors, which depend
                // on status.
                shouldRetry = true
            }
        }

        // ── 2. Sync evidence ──────────────────────────────────────
        val pendingEvidence = evDao.getPendingForSync()
        for (entity in pendingEvidence) {
            val obsEntity = obsDao.getById(entity.ownerClientSubmissionId)
            // Evidence whose observation has no server id yet is skipped and keeps its current
            // state for a later run; because observations sync first, one accepted earlier in this
            // run unlocks its evidence now.
            val serverObsId = obsEntity?.serverObservationId ?: continue  // obs not yet synced

            evDao.updateSyncState(entity.clientEvidenceId, SyncState.UPLOADING)
            try {
                val file = File(entity.localFilePath)
                // A missing file is recorded as an error but does not set shouldRetry, since
                // retrying cannot bring the file back.
                if (!file.exists()) {
                    evDao.markSyncError(entity.clientEvidenceId, SyncState.SYNC_ERROR, "LOCAL_FILE_MISSING")
                    continue
                }
                // The part is always named "file" and labelled image/jpeg, whatever the file's
                // actual content.
                val filePart = MultipartBody.Part.createFormData(
                    "file", file.name,
                    file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                // Wraps each text field as a text/plain part; a null EXIF time skips the lambda
                // and passes null.
                val body = { v: String -> v.toRequestBody("text/plain".toMediaTypeOrNull()) }
                val response = api.uploadEvidence(
                    observationId = serverObsId,
                    file = filePart,
                    clientEvidenceId = body(entity.clientEvidenceId),
                    evidenceType = body(entity.evidenceType),
                    capturedAtExif = entity.capturedAtExifIso?.let(body)
                )
                evDao.markSynced(
                    id = entity.clientEvidenceId,
                    state = SyncState.PROCESSED,
                    serverEvidenceId = response.evidence_id
                )
            } catch (e: HttpException) {
                val apiEx = e.toApiException()
                // Evidence errors store only the code, not a retryable flag, but still feed the
                // shared retry decision.
                shouldRetry = shouldRetry || isRetryable(apiEx.httpStatus)
                evDao.markSyncError(entity.clientEvidenceId, SyncState.SYNC_ERROR, apiEx.code)
            } catch (e: IOException) {
                evDao.markSyncError(entity.clientEvidenceId, SyncState.SYNC_ERROR, "NETWORK_UNAVAILABLE")
                shouldRetry = true
            }
        }

        // For example, one 429 on any row returns retry, while only 400s and missing files return
        // success.
        if (shouldRetry) Result.retry() else Result.success()
    }

    /**
     * Each reference carries either an existing id or a new-object spec, never both; with no
     * existing phenomenon and a null phenomenonTypeCode, the phenomenon is created from
     * siteTypeCode instead.
     */
    private fun ObservationDraftEntity.toRequest() = ObservationCreateRequest(
        client_submission_id = clientSubmissionId,
        site = if (existingSiteId != null) SiteRef(existingSiteId, null)
               else SiteRef(null, NewSiteRef(siteTypeCode)),
        phenomenon = if (existingPhenomenonId != null) PhenomenonRef(existingPhenomenonId, null)
                     else PhenomenonRef(null, NewPhenomenonRef(phenomenonTypeCode ?: siteTypeCode)),
        observed_at = observedAtIso,
        observed_time_precision = observedTimePrecision,
        device_created_at = deviceCreatedAtIso,
        location = LocationDto(
            latitude = if (isLocationUnconfirmed) null else latitude,
            longitude = if (isLocationUnconfirmed) null else longitude,
            accuracy_m = accuracyM,
            confidence_class = locationConfidenceClass,
            method = locationMethod,
            corrected_manually = locationCorrectedManually,
            note = locationNote
        ),
        observed_manifestation = observedManifestationCode,
        evolution_perceived = evolutionPerceived,
        severity_perceived = severityPerceived,
        description = description,
        protocol_version = protocolVersion,
        taxonomy_version = taxonomyVersion,
        schema_version = schemaVersion
    )

    /**
     * True only when both strings match; then latitude and longitude are sent as null, while
     * accuracy, method, confidence and note are still sent.
     */
    private val ObservationDraftEntity.isLocationUnconfirmed: Boolean
        get() = locationMethod == "ADDRESS_TEXT" &&
                locationConfidenceClass == "PRECIZIE_NECUNOSCUTA"

    /**
     * Server errors (500 and up), 429, 408 and 401 count as retryable; any other status, such as
     * 404 or 422, does not.
     */
    private fun isRetryable(status: Int): Boolean =
        status >= 500 || status == 429 || status == 408 || status == 401
}
