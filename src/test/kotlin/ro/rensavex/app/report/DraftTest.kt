/*
 * Covers an unfinished report draft through the UI, and the readiness and summary rules of
 * ReportViewModel directly. The UI test fills the first steps of a report, takes one photo,
 * restarts the app, and checks that the draft shows on the dashboard, resumes with its answers,
 * can be left and resumed again, and deletes its photo file when discarded. The second test drives
 * the view model's setters to show when isReadyToSubmit is true or false. It also checks how
 * savedDraftSummary reads a draft back through a fresh view model.
 */
package ro.rensavex.app.report

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.report.ReportViewModel

@RunWith(RobolectricTestRunner::class)
class DraftTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Runs both before and after each test, so no draft or photo carries over between tests.
     */
    @Before @After fun fresh() = freshPhone()

    @Test fun unfinishedReportSurvivesRestartContinuesClosesAndIsDiscarded() {
        grantCameraAndLocation(host)
        host.signUp()
        var app = launchApp()
        compose.tap("Raportează o observație")
        compose.tap("Teren")
        compose.tap("Crăpătură în pământ")
        compose.tap("Continuă")
        compose.onNode(hasSetTextAction()).performTextReplacement("Lângă moara veche")
        compose.tap("Continuă")
        // The typed place note gets no geocoding match, and the report continues without confirmed
        // coordinates.
        compose.awaitText("Adresa nu a fost găsită")
        compose.tap("Continuă")
        compose.tap("Deschide camera")
        // The photo file is kept so the test can later check that discarding deletes it.
        val photo = app.answerCamera(compose)
        compose.awaitText("Fotografii adăugate: 1")

        // A fresh launch proves the draft, its answers and its photo were stored and not just held
        // by the closed activity.
        app.close()
        app = launchApp()
        compose.onDashboard(hasText("1 fotografie", substring = true))
        compose.onNodeWithText("Rapoarte neterminate").assertExists()
        compose.tap("Raportează o observație")
        compose.awaitText("Ai un raport neterminat")
        app.screenshot("unfinished-report")
        // The text also appears outside the dialog, so the match is narrowed to the node inside
        // the dialog.
        compose.onAllNodesWithText("Continuă raportul").filterToOne(hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Crăpătură în pământ").assertIsSelected()
        compose.tap("Continuă")
        compose.awaitText("Adresa nu a fost găsită")
        compose.onNodeWithText("Lângă moara veche").assertExists()
        compose.tap("Continuă")
        compose.awaitText("Fotografii adăugate: 1")

        compose.onNodeWithContentDescription("Închide raportul").performClick()
        compose.onDashboard(hasText("Continuă raportul")).performClick()
        compose.awaitText("Ce ai observat?")
        // The category chosen earlier is restored, so the first step can be continued at once.
        compose.continueOn().assertIsEnabled()
        compose.onNodeWithContentDescription("Închide raportul").performClick()
        compose.onDashboard(hasText("Renunță la el")).performClick()
        compose.tap("Da, renunț")
        // Waits until the photo file is gone, because discarding deletes it.
        compose.until("photo deleted") { !photo.exists() }
        compose.onNodeWithText("Rapoarte neterminate").assertDoesNotExist()
    }

    @Test fun readinessAddressNoteAndSummaryRules() {
        val vm = ReportViewModel(host.context)
        // No draft has been saved yet, so there is no summary.
        assertNull(vm.savedDraftSummary())
        vm.setSiteType("FANTANA_APA")
        vm.selectManifestationChoice(Taxonomy.choicesFor("FANTANA_APA").first { it.code == "FANTANA" })
        vm.setObservedTime("EXACT_DATETIME", ReportViewModel.nowIso())
        vm.setEvolution("NU_STIU")
        vm.setSeverity("MICA")
        vm.updateLocationNote("Lângă moara veche")
        // found = false leaves the place unconfirmed, and the typed note then has to stand in for
        // it.
        vm.setLocationFromAddress(null, null, found = false)
        assertTrue(vm.locationUnconfirmed)
        assertFalse("a water choice needs its sub-answer", vm.isReadyToSubmit())
        vm.setManifestation("FANTANA_SECATA")
        assertTrue("an unconfirmed place with its note is enough", vm.isReadyToSubmit())

        // A note, then a matching geocode, then the same note again keeps the coordinates; only a
        // changed note drops them.
        vm.updateLocationNote("Strada Unirii 5")
        vm.setLocationFromAddress(45.2331, 25.9405, found = true, label = "Strada Unirii 5, Slănic")
        vm.updateLocationNote("Strada Unirii 5")
        assertEquals(45.2331, vm.latitude)
        vm.updateLocationNote("Strada Unirii 7")
        assertNull("an edited note drops the old geocode", vm.latitude)
        assertNull(vm.geocodedLabel)
        assertFalse(vm.isReadyToSubmit())
        // A device GPS fix is kept whatever the note says later, and it alone makes the report
        // ready again.
        vm.setLocation(45.2351, 25.9412, 8.0, "DEVICE_GPS", "PRECIZIE_RIDICATA", false)
        vm.updateLocationNote("Strada Unirii 9")
        assertEquals("a note never drops a GPS fix", 45.2351, vm.latitude)
        assertTrue(vm.isReadyToSubmit())
        // Switching the category clears the manifestation, so the report is no longer ready.
        vm.setSiteType("TEREN")
        assertFalse("a new category drops the old answer", vm.isReadyToSubmit())

        vm.setManifestation("FISURA")
        vm.addPhoto("/p/1.jpg")
        vm.addPhoto("/p/2.jpg")
        // A second view model reads the draft the first one saved, which shows each change is
        // persisted; two photos give the 2 photos part of the detail.
        val (title, detail) = ReportViewModel(host.context).savedDraftSummary()!!
        assertEquals("Crăpătură în pământ", title)
        assertTrue(detail, detail.matches(Regex("Început pe \\d\\d\\.\\d\\d\\.\\d{4}, ora \\d\\d:\\d\\d · 2 fotografii")))
        // Starting a follow-up on a queued draft with server site and phenomenon ids changes the
        // summary detail to end with the same-place wording.
        vm.startFollowUp(draft(host, host.queueReport()).copy(serverSiteId = "site_1", serverPhenomenonId = "phen_1"))
        assertTrue(ReportViewModel(host.context).savedDraftSummary()!!.second.endsWith("același loc"))
    }
}
