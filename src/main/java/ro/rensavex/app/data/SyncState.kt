/*
 * String constants naming each sync state; const values are inlined where used.
 */
package ro.rensavex.app.data

object SyncState {
    const val DRAFT = "DRAFT"
    const val QUEUED = "QUEUED"
    const val UPLOADING = "UPLOADING"
    const val RECEIVED = "RECEIVED"
    const val PROCESSED = "PROCESSED"
    const val SYNC_ERROR = "SYNC_ERROR"
}
