/*
 * Drives the dashboard under Robolectric against the shared stub server. Each UI test signs up
 * through AppHostRule, launches MainActivity, then changes what the stub answers and checks that
 * the screen follows. The host rule is the outer rule of the chain, so its reset runs before the
 * compose rule and its cleanup runs after it. The last test needs no screen: it checks the status
 * label that a stored report draft gets for each sync state.
 */
package ro.rensavex.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.rensavex.app.data.sync.SyncScheduler
import ro.rensavex.app.report.draft
import ro.rensavex.app.ui.myreports.displayStatusLabel
import ro.rensavex.stub.AppLatest

/** Queues a report, lets the sync deliver it and returns its id on the stub. */
internal fun AppHostRule.syncedReport(): String {
    // The report goes through the app's own repository and sync work. The stub's copy is then
    // found by client id, and single fails the test if the sync delivered it zero times or more
    // than once.
    val id = queueReport()
    awaitWork(SyncScheduler.WORK_NAME)
    return server.observations().single { it["client_submission_id"] == id }["observation_id"] as String
}

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun ownReportsShowServerStatusRefreshedOnResume() {
        host.signUp()
        val observationId = host.syncedReport()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Primită de echipă")
            compose.onNodeWithText("Crăpătură în pământ").assertExists()
            // The start's refresh reads the statuses, then the profile; a late answer to it would
            // undo the change below.
            compose.awaitServed { host.server.served("GET me/profile") >= 1 }
            compose.waitForIdle()

            // Changing the status on the stub and taking the activity back through CREATED to
            // RESUMED triggers the refresh on resume; the new label proves the screen read the
            // stub again.
            host.server.setStatus(observationId, "PROCESSED")
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Analizată")
            scenario.screenshot("dashboard")
        }
    }

    @Test fun updateBannerOnlyForNewerVersionOpensLinkAndCloses() {
        host.signUp()
        // Version code 9 matches the one the app puts in its contact link (see ProfileTest), so
        // this answer is not newer and no banner may appear.
        host.server.appLatest = AppLatest(9, "0.10", "https://example.invalid/old.apk", null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Raportările mele")
            // The pause gives the version check time to answer; asserting absence straight after
            // launch could pass before the check had run.
            Thread.sleep(1_000)
            compose.waitForIdle()
            compose.onNodeWithText("Descarcă").assertDoesNotExist()

            val url = "https://example.invalid/app.apk"
            host.server.appLatest = AppLatest(10, "0.11", url, "Trimite mai repede fotografiile.")
            // Recreating the activity runs the version check again, this time against the newer
            // answer.
            scenario.recreate()
            compose.waitForText("Versiune nouă: 0.11")
            scenario.screenshot("update-banner")
            // Emptied first so that the next started activity is the one the download button
            // opens.
            shadowOf(host.context).clearNextStartedActivities()
            compose.onNodeWithText("Descarcă").performClick()
            val opened = shadowOf(host.context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
            compose.onNodeWithContentDescription("Închide").performClick()
            compose.onNodeWithText("Versiune nouă: 0.11").assertDoesNotExist()
        }
    }

    @Test fun notificationPermissionIsAskedOnce() {
        host.signUp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Raportările mele")
            scenario.onActivity {
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
            }
            // After recreation the new activity's shadow holds no permission request, which shows
            // the prompt is not shown a second time.
            scenario.recreate()
            compose.waitForText("Raportările mele")
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }

    @Test fun statusLabels() {
        // A stored draft is copied with different sync fields, so only displayStatusLabel decides
        // each expected text.
        val base = draft(host, host.queueReport())
        fun label(state: String, error: String? = null, retryable: Boolean? = null, server: String? = null) =
            base.copy(syncState = state, syncErrorCode = error, syncRetryable = retryable, participantStatusLabel = server)
                .displayStatusLabel()
        // A label from the server takes precedence over the plain sent text. A non-retryable error
        // gets either a consent-specific or a generic message, and a null retryable flag reads as
        // still retrying.
        assertEquals("Analizată", label("RECEIVED", server = "Analizată"))
        assertEquals("Trimisă", label("RECEIVED"))
        assertEquals("Salvată pe telefon, se trimite când ai semnal", label("QUEUED"))
        assertEquals("Se trimite…", label("UPLOADING"))
        assertEquals("Netrimisă: nu participi la cercetare (vezi Profil)",
            label("SYNC_ERROR", "RESEARCH_CONSENT_REQUIRED", false))
        assertEquals("Nu a putut fi trimisă", label("SYNC_ERROR", "HTTP_400", false))
        assertEquals("Nu s-a trimis încă, se reîncearcă", label("SYNC_ERROR", "NETWORK_UNAVAILABLE", null))
    }
}
