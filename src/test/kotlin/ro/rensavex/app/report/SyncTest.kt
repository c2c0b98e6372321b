/*
 * Checks how drafts fare when they are sent: refused for missing consent, rejected as invalid, or
 * held back while the server is offline. It also checks that a draft left by another account is
 * never uploaded and is deleted at the next sign-in. Both tests use the helpers and freshPhone
 * from ReportFlowTest.
 */
package ro.rensavex.app.report

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.WorkInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.rensavex.app.AppHostRule
import ro.rensavex.app.screenshot
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.local.LocalDataOwner
import ro.rensavex.app.data.sync.SyncScheduler

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Before @After fun fresh() = freshPhone()

    @Test fun refusalsAreFinalUntilConsentAndNoNetworkIsRetried() {
        host.signUp(research = false)
        // The server checks consent before the site, so this draft is first refused like the other
        // one. After consent it fails on the unknown site and counts as final.
        val invalid = host.queueReport(existingSiteId = "site_unknown")
        val refused = host.queueReport()
        host.awaitWork("observation_sync")
        val app = launchApp()
        compose.onDashboard(hasText("Netrimisă: nu participi la cercetare (vezi Profil)"))

        compose.tap("Profil")
        compose.tap("Particip la cercetare")
        compose.until("requeued report sent") { draft(host, refused).syncState == "RECEIVED" }
        compose.tap("Acasă")
        compose.onDashboard(hasText("Nu a putut fi trimisă"))
        compose.onDashboard(sentStatus)
        // An invalid report is not retried.
        assertEquals(false, draft(host, invalid).syncRetryable)

        host.server.stop()
        try {
            val offline = host.queueReport()
            val runs = host.awaitWork("observation_sync")
            compose.onDashboard(hasText("Nu s-a trimis încă, se reîncearcă"))
            app.screenshot("sync-states")
            assertEquals(true, draft(host, offline).syncRetryable)
            // The offline run is rescheduled, not failed: its work is back in ENQUEUED with at
            // least one attempt made.
            assertTrue(runs.any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 })
            // Two attempts: the consent refusal and the invalid answer after consent. The offline
            // run does not try this draft again.
            assertEquals("a final error is not retried", 2, draft(host, invalid).syncAttemptCount)
        } finally {
            host.server.start()
        }
    }

    @Test fun anotherAccountsDraftsAreNotUploaded() {
        // Reads the signed-in user on each call, so the two onSignedIn calls get two different
        // accounts' ids.
        val userId = { runBlocking { ServiceLocator.tokenManager(host.context).getUserIdOnce()!! } }
        host.signUp("ana@exemplu.ro")
        runBlocking { LocalDataOwner.onSignedIn(host.context, userId()) }
        runBlocking { ServiceLocator.authRepository(host.context).logout() }
        // Queued with its photo after logout, so the draft belongs to the previous account's data.
        val left = host.queueReport()
        val photo = File(host.context.filesDir, "photos/IMG_1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        runBlocking { ServiceLocator.observationRepository(host.context).addEvidence(left, photo.path, null) }
        syncNow()

        host.signUp("ion@exemplu.ro")
        syncNow()
        assertTrue(host.server.observations().isEmpty())
        assertEquals("QUEUED", draft(host, left).syncState)
        // Signing in as another user deletes the left drafts and their photo files.
        runBlocking { LocalDataOwner.onSignedIn(host.context, userId()) }
        assertFalse(photo.exists())
        assertEquals(0, runBlocking { ServiceLocator.database(host.context).observationDraftDao().countUnsent() })
    }

    private fun syncNow() {
        // Counts the runs before scheduling, then waits for a new entry before awaitWork.
        // Otherwise awaitWork could return on an earlier finished run. The wait has no timeout.
        val runs = host.workInfos(SyncScheduler.WORK_NAME).size
        SyncScheduler.scheduleSync(host.context)
        while (host.workInfos(SyncScheduler.WORK_NAME).size == runs) Thread.sleep(20)
        host.awaitWork(SyncScheduler.WORK_NAME)
    }
}
