/*
 * Robolectric tests that drive MainActivity through Compose to check how a question from the
 * specialists on a synced report is answered, and when it leads to a notification. Each UI test
 * signs up through AppHostRule, has the host's server ask a question, and then either types an
 * answer on the report card or runs QuestionCheckWorker on demand and inspects the shadow
 * NotificationManager. The last test calls QuestionNotifier directly to pin down its seen-id
 * bookkeeping and its permission gate. The tests share the notifier's record of seen ids, so the
 * order of calls inside each test matters.
 */
package ro.rensavex.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.rensavex.app.data.notify.QuestionCheckWorker
import ro.rensavex.app.data.notify.QuestionNotifier

@RunWith(RobolectricTestRunner::class)
class QuestionsTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain makes host the outer rule, so it is set up before, and torn down after, the empty
     * compose rule that attaches to whichever activity a test launches through ActivityScenario.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * The getter re-reads the service from host.context on every access, and the !! fails the test
     * at once if no NotificationManager is available.
     */
    private val manager get() = host.context.getSystemService(NotificationManager::class.java)!!
    /**
     * allNotifications on this shadow lists what is posted at that moment, and manager.cancelAll
     * empties it, which the later emptiness checks rely on.
     */
    private val notifications get() = shadowOf(manager)

    /**
     * Flattens the questions of every observation the server has received and takes each
     * answer_text, giving the answers the server holds in order; the unchecked cast throws if a
     * questions entry is not a list of maps.
     */
    @Suppress("UNCHECKED_CAST")
    private fun answers() = host.server.observations().flatMap { it["questions"] as List<Map<String, Any?>> }.map { it["answer_text"] }

    /**
     * Runs the worker once, right now, independent of its periodic schedule.
     */
    private fun runQuestionCheck() {
        // REPLACE under a fixed unique name lets one test call this twice; a second enqueue
        // cancels and replaces any earlier request of the same name.
        WorkManager.getInstance(host.context).enqueueUniqueWork("question_check_now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.from(QuestionCheckWorker::class.java))
        // The named work is awaited before returning, so the caller's notification checks see what
        // the run posted.
        host.awaitWork("question_check_now")
    }

    /**
     * A whitespace-only answer keeps sending disabled, a failed send keeps the typed text, and a
     * retry once the server is back stores exactly one answer and removes the answer box.
     */
    @Test fun answerIsSentFromTheReportCard() {
        host.signUp()
        host.server.askQuestion(host.syncedReport(), "Cât de lată e crăpătura?")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Specialiștii au o întrebare pentru tine")
            // Scrolls the one scrollable container until the question text is in view; onNode
            // fails if more than one node matches.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cât de lată e crăpătura?"))
            val box = compose.onNode(hasSetTextAction()).performScrollTo()
            val send = compose.onNodeWithText("Trimite răspunsul")
            // Three spaces count as an empty answer, so the send button must stay disabled.
            box.performTextReplacement("   ")
            send.assertIsNotEnabled()

            box.performTextReplacement("Cam doi centimetri.")
            // With the server stopped the click must fail; the finally restarts the server even if
            // the wait for the error message times out.
            host.server.stop()
            try {
                send.performScrollTo().performClick()
                compose.waitForText("Răspunsul nu s-a trimis", substring = true)
            } finally {
                host.server.start()
            }
            // After the failure the box still holds the typed answer, so the user can resend
            // without retyping it.
            box.assert(hasText("Cam doi centimetri."))
            scenario.screenshot("answer-failed")

            send.assertIsEnabled().performScrollTo().performClick()
            // Comparing with a one-element list means a duplicate left over from the failed
            // attempt would also fail the test.
            compose.waitUntil(10_000) { answers() == listOf("Cam doi centimetri.") }
            // Once the answer is accepted, no text field remains on screen.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun questionCheckRunsPeriodicallyAndNotifiesANewQuestionOnce() {
        // Granted up front because QuestionNotifier posts nothing without this permission, as the
        // last test shows.
        shadowOf(host.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.signUp()
        val observationId = host.syncedReport()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Primită de echipă")
            // single() requires exactly one WorkInfo under the unique name by the time the
            // dashboard text shows.
            val periodic = host.workInfos("question_check").single()
            assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
            // Six hours is 21,600,000 ms, which is the value the periodic request must carry.
            assertEquals(TimeUnit.HOURS.toMillis(6), periodic.periodicityInfo?.repeatIntervalMillis)

            host.server.askQuestion(observationId, "Apare și apă?")
            runQuestionCheck()
            val posted = notifications.allNotifications.single()
            assertEquals(QuestionNotifier.CHANNEL_ID, posted.channelId)
            assertEquals(R.drawable.ic_stat_question, posted.smallIcon.resId)
            // The notification's PendingIntent must target MainActivity, so tapping it opens the
            // app.
            assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

            // cancelAll removes the posted notification but not the notifier's record of seen ids,
            // so the second run over the same question must post nothing.
            manager.cancelAll()
            runQuestionCheck()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    /**
     * Covers two cases that must stay silent: a question already shown on the dashboard, and a
     * question that arrives after sign-out.
     */
    @Test fun questionSeenOnTheDashboardOrWhileSignedOutIsNotNotified() {
        shadowOf(host.context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.signUp()
        val first = host.syncedReport()
        val second = host.syncedReport()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Primită de echipă", substring = true)
            host.server.askQuestion(first, "Se vede de pe drum?")
            // Going to CREATED and back to RESUMED forces a resume, so the dashboard reloads and
            // shows the question asked after launch.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Specialiștii au o întrebare pentru tine")
            // The dashboard has already displayed this question, so the worker must treat it as
            // seen.
            runQuestionCheck()
            assertTrue(notifications.allNotifications.isEmpty())

            host.server.askQuestion(second, "Când ați observat-o?")
            compose.onNodeWithText("Profil").performClick()
            compose.waitForText("Ieși din cont")
            compose.onNodeWithText("Ieși din cont").performScrollTo().performClick()
            compose.waitForText("Începe")
            // After logout, the check posts nothing even though the second question was never
            // shown.
            runQuestionCheck()
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test fun notifierPostsUnseenIdsOnlyWhenAllowed() {
        val context = host.context
        QuestionNotifier.createChannel(context)
        QuestionNotifier.notifyIfNew(context, listOf("q1"))
        // No permission has been granted yet, so even an unseen id posts nothing.
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // q2 is marked seen in advance, yet the text counts 2 questions, so the notification fires
        // because q1 is new while its text counts every id passed in.
        QuestionNotifier.markSeen(context, listOf("q2"))
        QuestionNotifier.notifyIfNew(context, listOf("q1", "q2"))
        assertTrue(notifications.allNotifications.single().extras.getString("android.text")!!.startsWith("Ai 2 întrebări"))

        // Both ids are now seen, so the same call again posts nothing.
        manager.cancelAll()
        QuestionNotifier.notifyIfNew(context, listOf("q1", "q2"))
        assertTrue(notifications.allNotifications.isEmpty())

        // clear forgets the seen ids, so q2 alone counts as new again and produces one
        // notification.
        QuestionNotifier.clear(context)
        QuestionNotifier.notifyIfNew(context, listOf("q2"))
        assertEquals(1, notifications.allNotifications.size)
    }
}
