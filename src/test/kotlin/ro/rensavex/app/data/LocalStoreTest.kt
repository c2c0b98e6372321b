/*
 * Tests the storage layer obtained from ServiceLocator against real Robolectric storage. Two tests
 * cover the session token: it is kept encrypted in the auth DataStore, and a plaintext token
 * already there is rewritten encrypted on its first read. The third moves a queued observation
 * draft through error and requeue states with its DAO. tokenKey is read straight from the
 * DataStore to see the value that is actually stored.
 */
package ro.rensavex.app.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.rensavex.app.AppHostRule
import ro.rensavex.app.data.local.authDataStore
import ro.rensavex.app.data.local.entity.ObservationDraftEntity

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @get:Rule val host = AppHostRule()

    /**
     * Read directly to inspect the stored bytes without going through the token manager.
     */
    private val tokenKey = stringPreferencesKey("jwt_token")

    @Test fun sessionTokenIsStoredEncryptedAndReadBack() = runBlocking {
        val tokens = ServiceLocator.tokenManager(host.context)
        tokens.saveSession("u1", "secret-token", "OBS-ABC123")

        val stored = host.context.authDataStore.data.first()[tokenKey]!!
        // The stored value must neither equal nor contain the token, so it is not a plaintext
        // copy.
        assertNotEquals("secret-token", stored)
        assertFalse(stored.contains("secret-token"))
        assertEquals("secret-token", tokens.getTokenOnce())
        assertTrue(tokens.isLoggedInFlow.first())
        assertEquals("OBS-ABC123", tokens.pseudonymousCodeFlow.first())

        // clearSession turns the logged-in flow back to false.
        tokens.clearSession()
        assertFalse(tokens.isLoggedInFlow.first())
    }

    @Test fun plaintextTokenIsUpgradedOnFirstRead() = runBlocking {
        // A plaintext value is written under the key before the manager is created.
        host.context.authDataStore.edit { it[tokenKey] = "old-plain-token" }
        val tokens = ServiceLocator.tokenManager(host.context)

        assertEquals("old-plain-token", tokens.getTokenOnce())
        // After one read the stored value differs from the plaintext, while a second read still
        // returns the token, so the rewrite is invisible to callers.
        val stored = host.context.authDataStore.data.first()[tokenKey]!!
        assertNotEquals("old-plain-token", stored)
        assertEquals("old-plain-token", tokens.getTokenOnce())
    }

    @Test fun draftsQueueFailAndRequeue() = runBlocking {
        val repo = ServiceLocator.observationRepository(host.context)
        val dao = ServiceLocator.database(host.context).observationDraftDao()
        val evidence = ServiceLocator.database(host.context).evidenceDraftDao()

        val id = host.queueReport()
        repo.addEvidence(id, "/data/photo-1.jpg", null)

        assertEquals(listOf(id), dao.getPendingForSync().map(ObservationDraftEntity::clientSubmissionId))
        assertEquals(listOf(id), evidence.getPendingForSync().map { it.ownerClientSubmissionId })
        assertEquals(1, dao.countUnsent())

        // Marked with retryable false; the attempt count then reads 1, and the draft leaves the
        // pending list.
        dao.markSyncError(id, "SYNC_ERROR", "RESEARCH_CONSENT_REQUIRED", false, 1L)
        val failed = dao.getById(id)!!
        assertEquals(1, failed.syncAttemptCount)
        assertEquals(false, failed.syncRetryable)
        assertTrue("a final error is not retried", dao.getPendingForSync().isEmpty())

        // Returns the number of rows changed, 1 here; the state goes back to QUEUED, the error
        // code is cleared, and the attempt count stays at 1.
        assertEquals(1, dao.requeueConsentRejected())
        val requeued = dao.getById(id)!!
        assertEquals("QUEUED", requeued.syncState)
        assertEquals(null, requeued.syncErrorCode)
        assertEquals(1, requeued.syncAttemptCount)
        assertEquals(listOf(id), dao.getPendingForSync().map(ObservationDraftEntity::clientSubmissionId))

        // A non-retryable error with a different code is not requeued, so the count is 0.
        dao.markSyncError(id, "SYNC_ERROR", "HTTP_400", false, 2L)
        assertEquals("only refusals for consent are requeued", 0, dao.requeueConsentRejected())
    }
}
