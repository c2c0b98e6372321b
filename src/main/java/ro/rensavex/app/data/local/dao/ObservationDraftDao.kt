/*
 * Declares Room queries for observation drafts. It offers a stream of all drafts, single-row
 * lookups, the list still to send, and updates that move a draft through sync states and record
 * server results. Drafts are written whole by insert or update, while sync progress is written
 * column by column by the UPDATE queries.
 */
package ro.rensavex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ro.rensavex.app.data.local.entity.ObservationDraftEntity

@Dao
interface ObservationDraftDao {
    /**
     * Sorts the ISO timestamp text in descending order, which puts the newest first only while
     * every value shares one format.
     */
    @Query("SELECT * FROM observation_drafts ORDER BY originalZuluTimestampIso DESC")
    fun observeAll(): Flow<List<ObservationDraftEntity>>

    @Query("SELECT * FROM observation_drafts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ObservationDraftEntity?

    @Query("SELECT * FROM observation_drafts WHERE syncState IN ('QUEUED', 'SYNC_ERROR') ORDER BY observationTimestamp ASC")
    suspend fun getPendingForSync(): List<ObservationDraftEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(draft: ObservationDraftEntity)

    @Update
    suspend fun update(draft: ObservationDraftEntity)

    /**
     * Drafts left in UPLOADING go back to QUEUED, and the call returns the number reset.
     */
    @Query("UPDATE observation_drafts SET syncState = 'QUEUED' WHERE syncState = 'UPLOADING'")
    suspend fun recoverInterrupted(): Int

    /**
     * Counts the same two states that the pending-for-sync query returns.
     */
    @Query("SELECT COUNT(*) FROM observation_drafts WHERE syncState IN ('QUEUED', 'SYNC_ERROR')")
    suspend fun countUnsent(): Int

    /**
     * Puts drafts that failed with any of the four listed codes back in the queue and clears their
     * code. It returns how many rows changed; rows with other codes are not touched.
     */
    @Query("UPDATE observation_drafts SET syncState = 'QUEUED', syncErrorCode = null WHERE syncErrorCode IN ('PRIVACY_CONSENT_REQUIRED', 'INSUFFICIENT_PERMISSION', 'NON_STANDARD_TIMEZONE', 'UNKNOWN_SYNC_ERROR')")
    suspend fun requeueConsentRejected(): Int

    @Query("UPDATE observation_drafts SET syncState = :state WHERE id = :id")
    suspend fun updateSyncState(id: String, state: String)

    @Query("UPDATE observation_drafts SET syncState = :state, serverObservationId = :serverObservationId, serverSiteId = :serverSiteId, serverPhenomenonId = :serverPhenomenonId, serverProcessingStatus = :processingStatus WHERE id = :id")
    suspend fun markSynced(id: String, state: String, serverObservationId: String, serverSiteId: String?, serverPhenomenonId: String?, processingStatus: String)

    /**
     * Matches the row by clientSubmissionId, increments the attempt count in SQL, and stores the
     * retryable flag and the attempt time in milliseconds.
     */
    @Query("UPDATE observation_drafts SET syncState = :state, syncErrorCode = :errorCode, syncAttemptCount = syncAttemptCount + 1, syncRetryable = :retryable, lastSyncAttemptAtMillis = :attemptAtMillis WHERE clientSubmissionId = :id")
    suspend fun markSyncError(id: String, state: String, errorCode: String, retryable: Boolean, attemptAtMillis: Long)

    /**
     * Keyed by the server's observation id, so it reaches only drafts that markSynced has already
     * given one.
     */
    @Query("UPDATE observation_drafts SET serverProcessingStatus = :processingStatus, participantStatusLabel = :participantStatusLabel WHERE serverObservationId = :serverObservationId")
    suspend fun updateServerStatus(serverObservationId: String, processingStatus: String, participantStatusLabel: String)
}
