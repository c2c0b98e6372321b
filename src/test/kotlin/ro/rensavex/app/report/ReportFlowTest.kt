/*
 * Runs the reporting flow end to end on Robolectric, with a host rule that owns the test server
 * and an empty Compose rule that attaches to activities the test starts itself. The top-level
 * helpers are what the tests build on: they wait for semantics nodes, click through the click
 * action, answer the camera intent, feed GPS fixes and read drafts back from Room. freshPhone runs
 * before and after every test, so each test starts without the activities, looper work and statics
 * that another test left behind. The helpers are internal and SyncTest uses them too.
 */
package ro.rensavex.app.report

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import coil.Coil
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ro.rensavex.app.AppHostRule
import ro.rensavex.app.MainActivity
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.screenshot
import ro.rensavex.stub.ShadowGeocoderSearch

/**
 * The account email that serverObservations looks up by default and that the consent test checks
 * on the server.
 */
const val EMAIL = "ana@exemplu.ro"

/** Waits for [condition], letting the main looper and composition run between checks. */
internal fun ComposeTestRule.until(what: String, condition: () -> Boolean) {
    // Fixed 15-second deadline, polled every 20 ms. On timeout the message carries the semantics
    // tree down to depth 60, so the failure shows what the screen held instead.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        waitForIdle()
        // The condition is checked after waitForIdle and before the deadline check, so a change
        // that lands during the last wait still passes.
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what\n" + onAllNodes(isRoot()).printToString(maxDepth = 60) }
        Thread.sleep(20)
    }
}

/**
 * Waits until at least one node matches, using the matcher's own description as the label in the
 * timeout message.
 */
internal fun ComposeTestRule.await(matcher: SemanticsMatcher) =
    until(matcher.description) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    awaitText(text, substring)
    val node = onNodeWithText(text, substring)
    // performScrollTo throws when the node has no scrollable ancestor; runCatching drops that, so
    // the same helper serves fixed and scrolling screens.
    runCatching { node.performScrollTo() }
    // The click action, not a touch: an answer that lands meanwhile can move the node away from
    // where a touch would fall.
    node.performSemanticsAction(SemanticsActions.OnClick)
    // Lets the click's recomposition and any navigation settle before the next step looks for
    // nodes.
    waitForIdle()
}

/**
 * Only finds the button and does not click it, so tests can assert whether the step allows going
 * on.
 */
internal fun ComposeTestRule.continueOn() = onNodeWithText("Continuă")

/** Scrolls the dashboard's list to a node matching [matcher], waiting for it to appear. */
internal fun ComposeTestRule.onDashboard(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    // performScrollToNode fails while the list is absent, while more than one scrollable container
    // matches, or while no child matches yet. Each failure is retried until the shared 15-second
    // deadline.
    until(matcher.description) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess }
    return onNode(matcher)
}

/** The card's status once the report reached the server: the sync label or the server's own. */
internal val sentStatus = hasText("Trimisă") or hasText("Primită de echipă")

/**
 * Filled by launchApp and emptied by freshPhone, so every launched scenario is closed even when a
 * test fails midway.
 */
private val openApps = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Closes the test's activities and runs what they left on the main looper (Robolectric drops it
 * between tests, and Compose's dispatcher for applying state changes would then wait for it for
 * ever), then empties statics that outlive a test's application: FileProvider keeps the first
 * test's files directory as the camera's root, and Coil its image loader.
 */
internal fun freshPhone() {
    openApps.onEach { it.close() }.clear()
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idle()
    Coil.reset()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/**
 * The Compose test rule resumes a screen's coroutine on the thread where its last suspension
 * ended (Room's disk threads here), where a device resumes it on the main thread; while [block]
 * runs, those threads pass the main-thread checks, so the screen can navigate as it does on a phone.
 */
internal fun <T> roomThreadsAsMain(block: () -> T): T {
    val default = DefaultTaskExecutor()
    ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
        override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
        // Room runs its queries on ArchTaskExecutor's IO executor, and DefaultTaskExecutor names
        // those threads with the arch_disk_io prefix. Any other thread still gets the default
        // answer.
        override fun isMainThread() = default.isMainThread || Thread.currentThread().name.startsWith("arch_disk_io")
    })
    try {
        return block()
    } finally {
        // A null delegate puts ArchTaskExecutor back on its default executor. Doing this in
        // finally keeps a failing block from leaving the override in place for later tests.
        ArchTaskExecutor.getInstance().setDelegate(null)
    }
}

internal fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { openApps += it }

/** Answers the camera intent the app started: writes a picture to its output file and returns RESULT_OK. */
internal fun ActivityScenario<MainActivity>.answerCamera(compose: ComposeTestRule): File {
    // Settling first makes sure the camera intent that the last tap started has been recorded
    // before the shadow is read.
    compose.waitForIdle()
    // Assigned inside onActivity, which runs the block on the main thread before returning.
    lateinit var photo: File
    // Takes started activities in order until it meets the capture intent; if the queue runs dry
    // first, first() throws and the test fails.
    onActivity { activity ->
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Maps the content URI back to files/photos/<last segment>, where the app's FileProvider
        // is expected to point, and writes there what a camera would.
        photo = File(activity.filesDir, "photos/${uri.lastPathSegment}")
        // 2048 bytes of a repeating byte pattern, not a real image; the tests only count uploaded
        // files.
        photo.writeBytes(ByteArray(2048) { it.toByte() })
        // Delivers RESULT_OK for exactly that intent to the activity's result callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    }
    compose.waitForIdle()
    return photo
}

internal fun ActivityScenario<MainActivity>.gpsFix(accuracy: Float?, lat: Double = 45.2351, lon: Double = 25.9412) =
    onActivity {
        val manager = shadowOf(it.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            // A null accuracy leaves the Location with no accuracy at all, which
            // gpsAccuracySetsConfidenceClass expects to read as unknown.
            accuracy?.let { a -> this.accuracy = a }
        })
    }

internal fun grantCameraAndLocation(host: AppHostRule) =
    shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Reads straight from Room, blocking the test thread; the !! fails the test if no draft has that
 * id.
 */
internal fun draft(host: AppHostRule, id: String): ObservationDraftEntity =
    runBlocking { ServiceLocator.database(host.context).observationDraftDao().getById(id)!! }

/**
 * Reads the list the stub server builds for an account, one map per stored observation; the !!
 * fails if the account is missing.
 */
@Suppress("UNCHECKED_CAST")
internal fun AppHostRule.serverObservations(email: String = EMAIL) =
    server.account(email)!!["observations"] as List<Map<String, Any?>>

@RunWith(RobolectricTestRunner::class)
class ReportFlowTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    // The host rule is outer, so its setup runs before the Compose rule's and its teardown after
    // it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    // Running it on both sides also cleans up after the last test and after anything left before
    // the first one.
    @Before @After fun fresh() = freshPhone()

    @Test fun consentGateSavesConsentRequeuesRefusedReportsAndStartsTheReport() {
        // Without research consent the server refuses the upload with RESEARCH_CONSENT_REQUIRED,
        // which the draft records.
        host.signUp(research = false)
        val refused = host.queueReport()
        host.awaitWork("observation_sync")
        assertEquals("RESEARCH_CONSENT_REQUIRED", draft(host, refused).syncErrorCode)
        val app = launchApp()
        compose.onDashboard(hasText("Netrimisă: nu participi la cercetare (vezi Profil)"))

        // With the server down, saving consent fails; the gate must show the error and stay open.
        // finally restarts the server for the rest of the test.
        host.server.stop()
        try {
            compose.tap("Raportează o observație")
            compose.tap("Da, particip")
            compose.awaitText("Nu am putut salva acordul", substring = true)
            compose.onNodeWithText("Avem nevoie de acordul tău").assertExists()
            app.screenshot("consent-gate")
        } finally {
            host.server.start()
        }
        // The successful save navigates from a coroutine resumed on Room's threads, so the tap
        // needs those threads treated as main.
        roomThreadsAsMain {
            compose.tap("Da, particip")
            compose.awaitText("Ce ai observat?")
        }
        assertEquals(true, host.server.account(EMAIL)!!["research_consent"])
        // Giving consent also puts the refused draft back in the queue, and it now reaches
        // RECEIVED.
        compose.until("requeued report sent") { draft(host, refused).syncState == "RECEIVED" }
    }

    @Test fun everyStepToReviewThenSubmitAndSync() {
        // The gazetteer is a static list that outlives a test, so it is cleared before the one
        // known address is added.
        ShadowGeocoderSearch.gazetteer.clear()
        ShadowGeocoderSearch.gazetteer += Address(Locale("ro", "RO")).apply {
            setAddressLine(0, "Strada Unirii 5, Slănic"); thoroughfare = "Strada Unirii"; featureName = "5"
            locality = "Slănic"; latitude = 45.2331; longitude = 25.9405
        }
        grantCameraAndLocation(host)
        host.signUp()
        val app = launchApp()
        compose.tap("Raportează o observație")

        compose.continueOn().assertIsNotEnabled()
        compose.tap("Fântână / apă")
        compose.tap("Fântână")
        compose.awaitText("Ce s-a întâmplat cu apa din fântână?")
        compose.continueOn().assertIsNotEnabled()
        compose.tap("A scăzut apa")
        compose.tap("Continuă")

        compose.awaitText("Unde ai observat?")
        compose.continueOn().assertIsNotEnabled()
        val note = compose.onNode(hasSetTextAction())
        note.performTextReplacement("Strada Mare")
        compose.tap("Continuă")
        compose.awaitText("Lipsește numărul străzii")
        note.performTextReplacement("Lângă moara veche")
        compose.tap("Continuă")
        compose.awaitText("Adresa nu a fost găsită")
        compose.continueOn().assertIsEnabled()
        note.performTextReplacement("Strada Unirii 5")
        compose.tap("Continuă")
        compose.awaitText("Am găsit adresa pe hartă")
        compose.onNodeWithText("Strada Unirii 5, Slănic").assertExists()
        app.gpsFix(accuracy = 8f)
        compose.tap("Sunt acum la locul respectiv")
        compose.awaitText("Poziția a fost găsită")
        // Ends on the map marker, which is why the request's location method is checked as
        // MAP_MARKER below.
        compose.tap("Aleg locul pe hartă")
        compose.tap("Folosește acest loc")
        compose.awaitText("Locul ales pe hartă")
        compose.tap("Continuă")

        compose.tap("Continuă fără fotografii")
        compose.awaitText("Când ai observat?")
        // The time step opens; Back returns to the photo step to take pictures after all.
        compose.onNodeWithContentDescription("Înapoi").performClick()
        compose.tap("Deschide camera")
        app.answerCamera(compose)
        compose.tap("Mai fă o fotografie")
        app.answerCamera(compose)
        compose.awaitText("Fotografii adăugate: 2")
        // Deletes the first of the two photos, so exactly one is sent; the upload check waits for
        // evidence_count 1.
        compose.onAllNodesWithContentDescription("Șterge fotografia")[0].apply { performScrollTo() }.performClick()
        compose.awaitText("Fotografii adăugate: 1")
        compose.tap("Continuă")

        compose.continueOn().assertIsNotEnabled()
        compose.tap("Acum")
        compose.continueOn().assertIsEnabled()
        // DatePickerDialog months count from zero, so month 2 is March: (2026, 2, 12) at 14:30
        // shows as "12 martie 2026, 14:30".
        compose.tap("Altă dată/oră")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 2, 12) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The time dialog only opens once the date has been accepted, so the looper must run
        // between the two dialogs.
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.awaitText("Ai ales: 12 martie 2026, 14:30")
        compose.tap("Continuă")

        compose.continueOn().assertIsNotEnabled()
        compose.tap("Pare stabilă")
        compose.tap("Continuă")
        compose.continueOn().assertIsNotEnabled()
        compose.tap("Important")
        compose.tap("Continuă")
        compose.onNode(hasSetTextAction()).performTextReplacement("S-a lărgit după ploaie.")
        compose.tap("Continuă")

        // Each answer only has to occur as a substring somewhere on the review screen.
        compose.awaitText("Verifică raportul")
        for (answer in listOf("Fântână / apă", "Fântână: a scăzut apa", "45.2347", "Precizie redusă",
            "Notă: Strada Unirii 5", "1 fotografie", "12 martie 2026, 14:30", "Pare stabilă", "Important",
            "S-a lărgit după ploaie.")) compose.onNodeWithText(answer, substring = true).assertExists()
        app.screenshot("report-review")
        // The sixth "Modifică" is the one that reopens the evolution step, as the next tap shows.
        // The three taps on Continue then pass evolution, severity and the note, and return to the
        // review.
        compose.onAllNodesWithText("Modifică")[5].apply { performScrollTo() }.performClick()
        compose.tap("Pare să se agraveze")
        repeat(3) { compose.tap("Continuă") }
        compose.awaitText("Pare să se agraveze")
        compose.tap("Trimite raportul")

        compose.awaitText("Raportările mele")
        // Sending and the photo upload are separate requests, so this waits until the single
        // observation also carries its one photo.
        compose.until("photo uploaded") { host.serverObservations().singleOrNull()?.get("evidence_count") == 1 }
        compose.onDashboard(sentStatus)
        @Suppress("UNCHECKED_CAST")
        val sent = host.serverObservations().single()["request"] as Map<String, Any?>
        // The tapped labels arrive as the codes of the stub's taxonomy: "Altă dată/oră" is
        // APPROXIMATE_DATE, "Pare să se agraveze" is PARE_SA_SE_AGRAVEZE.
        assertEquals("FANTANA_NIVEL_SCAZUT", sent["observed_manifestation"])
        assertEquals("PARE_SA_SE_AGRAVEZE", sent["evolution_perceived"])
        assertEquals("APPROXIMATE_DATE", sent["observed_time_precision"])
        assertEquals("MAP_MARKER", (sent["location"] as Map<*, *>)["method"])
    }

    @Test fun gpsAccuracySetsConfidenceClass() {
        grantCameraAndLocation(host)
        host.signUp()
        val app = launchApp()
        compose.tap("Raportează o observație")
        compose.tap("Teren")
        compose.tap("Crăpătură în pământ")
        compose.tap("Continuă")
        // One screen takes four fixes in turn: 15 m reads high, 50 m moderate, 80 m low, and a fix
        // without accuracy reads unknown.
        for ((accuracy, label) in listOf(15f to "ridicată", 50f to "moderată", 80f to "redusă", null to "necunoscută")) {
            app.gpsFix(accuracy)
            compose.tap("Sunt acum la locul respectiv")
            compose.awaitText("Precizie: $label")
        }
    }

    @Test fun followUpSendsExistingSiteAndPhenomenon() {
        host.signUp()
        // The first report is sent before the app starts, so its card offers the follow-up action.
        host.queueReport()
        host.awaitWork("observation_sync")
        val first = host.serverObservations().single()
        launchApp()
        compose.onDashboard(hasText("Raportează din nou")).performClick()

        compose.awaitText("Ce ai observat?")
        compose.continueOn().assertIsNotEnabled()
        compose.tap("Crăpătură în pământ")
        compose.tap("Continuă")
        compose.awaitText("Poziția a fost găsită")
        compose.tap("Continuă")
        compose.tap("Continuă fără fotografii")
        compose.tap("Acum")
        compose.tap("Continuă")
        compose.tap("Pare să se agraveze")
        compose.tap("Continuă")
        compose.tap("Foarte important")
        compose.tap("Continuă")
        compose.tap("Sari peste")
        compose.awaitText("Raport de urmărire pentru același loc", substring = true)
        // The review shows the earlier site's coordinates, not a new fix.
        compose.onNodeWithText("45.23510, 25.94120").assertExists()
        compose.tap("Trimite raportul")

        compose.until("server") { host.serverObservations().size == 2 }
        // The follow-up is the observation whose id differs from the first one's.
        val second = host.serverObservations().first { it["observation_id"] != first["observation_id"] }
        @Suppress("UNCHECKED_CAST")
        val request = second["request"] as Map<String, Map<String, Any?>>
        // The request names the existing site and phenomenon rather than new ones, and the server
        // files the observation under the same site.
        assertEquals(first["site_id"], request["site"]!!["existing_site_id"])
        assertEquals(first["phenomenon_id"], request["phenomenon"]!!["existing_phenomenon_id"])
        assertEquals(first["site_id"], second["site_id"])
    }
}
