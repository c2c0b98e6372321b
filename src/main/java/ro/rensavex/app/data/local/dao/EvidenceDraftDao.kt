/*
 * Declares the Room queries for evidence drafts, the local rows that tie a file path to an owning
 * observation's clientSubmissionId and track its upload state. Rows enter through insert and move
 * between sync states through the three UPDATE methods. Reads either stream one observation's
 * evidence or list what still needs sending.
 */
package ro.rensavex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ro.rensavex.app.data.local.entity.EvidenceDraftEntity

@Dao
interface EvidenceDraftDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(evidence: EvidenceDraftEntity)

    @Query("SELECT * FROM evidence_drafts WHERE ownerClientSubmissionId = :clientSubmissionId ORDER BY createdAtMillis ASC")
    fun observeForObservation(clientSubmissionId: String): Flow<List<EvidenceDraftEntity>>

    /**
     * Returns both queued and previously failed rows, oldest first, so a failed upload is returned
     * again on the next pass until its state is changed.
     */
    @Query("SELECT * FROM evidence_drafts WHERE syncState IN ('QUEUED', 'SYNC_ERROR') ORDER BY createdAtMillis ASC")
    suspend fun getPendingForSync(): List<EvidenceDraftEntity>

    @Query("SELECT COUNT(*) FROM evidence_drafts WHERE localFilePath = :path")
    suspend fun countByPath(path: String): Int

    @Query("SELECT COUNT(*) FROM evidence_drafts WHERE ownerClientSubmissionId = :clientSubmissionId")
    suspend fun countForObservation(clientSubmissionId: String): Int

    @Query("SELECT localFilePath FROM evidence_drafts")
    suspend fun allLocalPaths(): List<String>

    /**
     * Rows left in UPLOADING match no pending query, so this puts them back to QUEUED and returns
     * how many were reset.
     */
    @Query("UPDATE evidence_drafts SET syncState = 'QUEUED' WHERE syncState = 'UPLOADING'")
    suspend fun recoverInterrupted(): Int

    @Query("UPDATE evidence_drafts SET syncState = :state WHERE clientEvidenceId = :id")
    suspend fun updateSyncState(id: String, state: String)

    @Query("UPDATE evidence_drafts SET syncState = :state, serverEvidenceId = :serverEvidenceId WHERE clientEvidenceId = :id")
    suspend fun markSynced(id: String, state: String, serverEvidenceId: String)

    /**
     * The attempt counter is incremented inside SQL, so the caller never has to read the row
     * first; serverEvidenceId is left as it was.
     */
    @Query("UPDATE evidence_drafts SET syncState = :state, syncErrorCode = :errorCode, syncAttemptCount = syncAttemptCount + 1 WHERE clientEvidenceId = :id")
    suspend fun markSyncError(id: String, state: String, errorCode: String)
}
