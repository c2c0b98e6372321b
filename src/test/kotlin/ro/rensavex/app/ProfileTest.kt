/*
 * Exercises the profile tab end to end against the stub server: newsletter, contact link, research
 * consent, contact consent with its email and phone checks, a change of account address, logout
 * and account deletion. Each UI test signs up, opens the profile through openProfile, then reads
 * the stub's stored account to see what the app sent. The helpers wait for every pending answer
 * before a tap, because late profile answers reset the form or move its buttons. The last test
 * builds ProfileViewModel directly and checks its own validation without any screen.
 */
package ro.rensavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.remote.dto.RegisterRequest
import ro.rensavex.app.data.sync.SyncScheduler
import ro.rensavex.app.ui.auth.LoginMemory
import ro.rensavex.app.ui.profile.ProfileViewModel
import ro.rensavex.stub.ApiStubServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val email = "ana@exemplu.ro"
    /**
     * Reads one field of the stub's account for the test address; !! fails the test if the account
     * is gone.
     */
    private fun account(key: String) = host.server.account(email)!![key]
    /**
     * Gets the last code the stub issued to that address on the given channel.
     */
    private fun code(channel: String) = host.server.lastCode(email, channel)!!

    private fun openProfile(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.waitForText("Profil")
        // The dashboard's refresh also reads the profile; it must be answered before counting.
        compose.awaitServed { host.server.served("GET me/profile") >= 1 }
        settle()
        // Counted after the dashboard's load, so the profile tab's own loads can be awaited as an
        // increase over this number.
        val loads = host.server.served("GET me/profile")
        compose.onNodeWithText("Profil").performClick()
        // The profile loads twice (view model start and resume) beside the preferences; all
        // answers must land before the form is edited or tapped, or a late one resets the fields
        // or moves the buttons under the tap.
        compose.awaitServed { host.server.served("GET me/profile") >= loads + 2 && host.server.served("GET me/preferences") >= 1 }
        settle()
    }

    /**
     * Waits until the stub has had no request for a while and the app has taken its answers; the
     * app stores parts of each profile answer on disk before it shows them, which can take long.
     */
    private fun settle() {
        // Repeats until a full second passes with the stub's request count unchanged. Every pass
        // therefore takes at least one second, and a steady stream of requests keeps the loop
        // going.
        do {
            val served = host.server.served()
            Thread.sleep(1_000)
            compose.waitForIdle()
        } while (served != host.server.served())
    }

    /** Waits for a node and brings it into view in the profile's scrolling column; dialogs do not scroll. */
    private fun shown(text: String) =
        compose.waitForText(text).let { compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } } }

    /**
     * Clicks through the node's click action: an answer that lands between scroll and click moves
     * the column, and a tap at the old place would miss.
     */
    private fun tap(text: String) = shown(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Replaces the whole content of the field, so earlier input never mixes with the new value.
     */
    private fun type(label: String, value: String) = shown(label).performTextReplacement(value)

    /**
     * Taps, then waits for a message that contains the given text, so longer messages match too.
     */
    private fun tapAndSee(button: String, message: String) = tap(button).also { compose.waitForText(message, substring = true) }

    @Test fun participantCodeNewsletterAndTeamContactLink() {
        host.signUp()
        // The participant code is read from the stub so the screen and the contact link can be
        // checked against it.
        val participant = account("pseudonymous_participant_code") as String
        openProfile().use { scenario ->
            compose.waitForText(participant)
            // Ticking the newsletter box must reach the stub as updates_opt_in.
            tapAndSee("Vreau să primesc pe email noutăți (de ex. versiuni noi)", "Te-ai abonat la noutăți.")
            assertEquals(true, account("updates_opt_in"))
            scenario.screenshot("profile")

            shadowOf(host.context).clearNextStartedActivities()
            tap("Contactează echipa")
            // The device model is URL-encoded as form data, so spaces become plus signs. The
            // expected link carries the app version, the Android release, this model and the
            // participant code.
            val model = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")
            assertEquals("https://project-site.example/problema.html?v=0.10-beta+%289%29&a=${Build.VERSION.RELEASE}" +
                "&m=$model&c=$participant",
                shadowOf(host.context).nextStartedActivity.dataString)
        }
    }

    @Test fun researchWithdrawAndResumeRequeuesRefusedReports() {
        host.signUp()
        openProfile().use { scenario ->
            tap("Mă retrag din cercetare")
            tapAndSee("Iese din cercetare", "Te-ai retras din cercetare.")
            assertEquals(false, account("research_consent"))
            scenario.screenshot("profile-research")

            val report = host.queueReport()
            host.awaitWork(SyncScheduler.WORK_NAME)
            val dao = ServiceLocator.database(host.context).observationDraftDao()
            // After withdrawal, the report ends its sync run with RESEARCH_CONSENT_REQUIRED
            // instead of being delivered.
            assertEquals("RESEARCH_CONSENT_REQUIRED", runBlocking { dao.getById(report)!!.syncErrorCode })

            tapAndSee("Particip la cercetare", "Participi la cercetare. Poți trimite rapoarte.")
            assertEquals(true, account("research_consent"))
            // Rejoining must send the refused report again without another queueReport; the wait
            // ends once the stub holds that client id.
            compose.awaitServed { host.server.observations().any { it["client_submission_id"] == report } }
        }
    }

    @Test fun contactConsentChecksChannelsAndPhoneAndWithdrawalClearsThePhone() {
        host.signUp()
        openProfile().use { scenario ->
            val agree = "Sunt de acord să fiu contactat(ă)"
            // The checks run in order: no channel chosen, then phone chosen without a number, then
            // a number that does not look right. The stub's consent stays false throughout.
            tapAndSee(agree, "Alege cel puțin un mod: email sau telefon.")
            tap("Pe telefon (apel sau SMS)")
            tapAndSee(agree, "Scrie numărul de telefon.")
            type("Număr de telefon", "12345")
            tapAndSee(agree, "Numărul nu pare corect. Exemplu: 0722 123 456.")
            assertEquals(false, account("contact_opt_in"))

            tap("Pe email")
            // Spaces in the number are dropped: "0722 123 456" is stored and confirmed as
            // "0722123456".
            type("Număr de telefon", "0722 123 456")
            tapAndSee(agree, "Ai acceptat să fii contactat(ă) pe email și telefon (0722123456).")
            assertEquals(listOf(true, true, true, "0722123456"),
                listOf("contact_opt_in", "contact_via_email", "contact_via_phone", "contact_phone").map(::account))
            scenario.screenshot("profile-contact")

            tap("Retrage acordul")
            // Withdrawing the consent also clears the stored phone number on the stub.
            tapAndSee("Retrage", "Acordul a fost retras. Nu te mai contactăm direct, iar numărul de telefon a fost șters.")
            assertEquals(false, account("contact_opt_in"))
            assertNull(account("contact_phone"))
        }
    }

    @Test fun contactEmailIsVerifiedWithTheResentCode() {
        host.signUp()
        openProfile().use {
            tap("Pe email")
            tapAndSee("Sunt de acord să fiu contactat(ă)", "Ai acceptat să fii contactat(ă) pe email.")
            val first = code(ApiStubServer.CONTACT_EMAIL)
            tapAndSee("Trimite din nou emailul", "Ți-am trimis din nou emailul de confirmare.")
            val second = code(ApiStubServer.CONTACT_EMAIL)
            // A resend issues a new code, and only that second code is then typed and confirmed.
            assertNotEquals(first, second)

            type("Codul din email", second)
            tapAndSee("Confirmă adresa", "Adresa de email a fost confirmată.")
            assertEquals(true, account("contact_email_verified"))
        }
    }

    @Test fun phoneIsVerifiedBySmsCodeTypedOrReadFromTheSms() {
        host.signUp()
        openProfile().use { scenario ->
            tap("Pe telefon (apel sau SMS)")
            type("Număr de telefon", "0722123456")
            tapAndSee("Sunt de acord să fiu contactat(ă)", "Ai acceptat să fii contactat(ă) pe telefon (0722123456).")
            tap("Trimite-mi codul prin SMS")
            compose.waitForText("Codul din SMS")
            val sent = code(ApiStubServer.PHONE)
            // Picks a code that surely differs from the one sent: 000000, or 111111 when the stub
            // happened to send 000000.
            type("Codul din SMS", if (sent == "000000") "111111" else "000000")
            tapAndSee("Confirmă numărul", "Codul nu e corect. Verifică SMS-ul și încearcă din nou.")
            assertEquals(false, account("contact_phone_verified"))

            // Granted so the broadcast below, which carries a success status and a consent intent,
            // is accepted as coming from the SMS Retriever.
            shadowOf(host.context).grantPermissions(SmsRetriever.SEND_PERMISSION)
            host.context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")))
            compose.waitForIdle()
            // The app must have started the consent activity for a result. Answering it with
            // RESULT_OK and an SMS text containing the sent code lets the app read the code and
            // confirm the number without any typing.
            scenario.onActivity {
                val consent = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(consent.intent, Activity.RESULT_OK,
                    Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Codul tău Observator Slănic: $sent"))
            }
            compose.waitForText("Numărul de telefon a fost confirmat.")
            assertEquals(true, account("contact_phone_verified"))
            scenario.screenshot("profile-phone")
        }
    }

    @Test fun accountEmailChangeNeedsPasswordAndCode() {
        host.signUp()
        // Stores the address as the remembered login, so the end of the test can check that the
        // change updates it.
        LoginMemory.onLoggedIn(host.context, true, email)
        runBlocking {
            // A second account occupies the address used by the third request, to get the refusal
            // for an address in use.
            ServiceLocator.apiService(host.context)
                .register(RegisterRequest("ocupat@exemplu.ro", "parola-buna", true, true, true, true, false))
        }
        openProfile().use { scenario ->
            fun request(address: String, password: String, message: String) {
                type("Adresa nouă", address)
                type("Parola actuală (confirmare)", password)
                tapAndSee("Trimite emailul de confirmare", message)
            }
            tap("Schimbă adresa de email")
            request("nou@exemplu.ro", "gresita", "Parola nu e corectă.")
            request(email, "parola-buna", "Aceasta e deja adresa contului.")
            request("ocupat@exemplu.ro", "parola-buna", "Această adresă nu poate fi folosită. Alege alta.")
            request("nou@exemplu.ro", "parola-buna", "Ți-am trimis un email la nou@exemplu.ro.")
            // A successful request leaves the new address pending on the stub until it is
            // confirmed.
            assertEquals("nou@exemplu.ro", account("pending_email"))

            tapAndSee("Anulează schimbarea", "Am renunțat la schimbare. Contul folosește în continuare $email.")
            assertNull(account("pending_email"))

            tap("Schimbă adresa de email")
            request("nou@exemplu.ro", "parola-buna", "Ți-am trimis un email la nou@exemplu.ro.")
            // The code the stub sent for the address change is typed to confirm it.
            type("Cod (6 cifre)", code(ApiStubServer.EMAIL_CHANGE))
            tapAndSee("Confirmă adresa nouă", "Adresa contului este acum nou@exemplu.ro.")
            scenario.screenshot("profile-email-changed")
            assertEquals("nou@exemplu.ro", host.server.account("nou@exemplu.ro")!!["email"])
            assertEquals("nou@exemplu.ro", LoginMemory.savedEmail(host.context))
        }
    }

    @Test fun logoutWithUnsentReportAsksFirst() {
        // Without research consent the report stays unsent after its sync run, which makes logout
        // ask first. Leaving anyway returns to the start screen and clears the login flag.
        host.signUp(research = false)
        host.queueReport()
        host.awaitWork(SyncScheduler.WORK_NAME)
        openProfile().use { scenario ->
            tapAndSee("Ieși din cont", "Un raport de pe acest telefon nu a plecat încă")
            scenario.screenshot("profile-logout")
            tapAndSee("Ieși oricum", "Începe")
            assertFalse(runBlocking { ServiceLocator.tokenManager(host.context).isLoggedInFlow.first() })
        }
    }

    @Test fun deleteAccountWipesLocalDataAndReturnsToWelcome() {
        host.signUp()
        val report = host.queueReport()
        // A remembered login, a saved draft in the "report_draft" preferences and a queued report
        // are all set up, so deletion can be shown to remove each of them.
        LoginMemory.onLoggedIn(host.context, true, email)
        val draft = host.context.getSharedPreferences("report_draft", Context.MODE_PRIVATE)
        draft.edit().putString("current", """{"siteTypeCode":"TEREN"}""").commit()
        openProfile().use {
            tap("Șterge definitiv contul")
            type("Parola actuală (confirmare)", "gresita")
            // A wrong password keeps the account on the stub.
            tapAndSee("Șterge definitiv", "Parola nu e corectă.")
            assertNotNull(host.server.account(email))

            type("Parola actuală (confirmare)", "parola-buna")
            // Deletion removes the stub account, the local draft row and every saved draft
            // preference, and empties the remembered address.
            tapAndSee("Șterge definitiv", "Începe")
            assertNull(host.server.account(email))
            assertNull(runBlocking { ServiceLocator.database(host.context).observationDraftDao().getById(report) })
            assertTrue(draft.all.isEmpty())
            assertEquals("", LoginMemory.savedEmail(host.context))
        }
    }

    @Test fun codesAndAddressesAreCheckedBeforeAnyRequest() {
        val store = ViewModelStore()
        // The view model is created straight from a store and the application factory, so its
        // checks run without any screen.
        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(host.context))[ProfileViewModel::class.java]
        // Each code is rejected as not six digits: five digits, a letter among digits and seven
        // digits, with busy staying false each time. After that, a malformed address and then a
        // blank password are each refused with their own message.
        model.emailCode = "12345"
        model.verifyEmailCode()
        assertEquals("Codul are 6 cifre." to false, model.verifyMessage to model.verifyBusy)
        model.phoneCode = "12a456"
        model.verifyPhoneCode()
        assertEquals("Codul are 6 cifre." to false, model.verifyMessage to model.verifyBusy)
        model.changeCode = "1234567"
        model.confirmEmailChange()
        assertEquals("Codul are 6 cifre." to false, model.emailChangeMessage to model.emailChangeBusy)
        model.requestEmailChange("ana@", "parola-buna") {}
        assertEquals("Adresa nu pare corectă.", model.emailChangeMessage)
        model.requestEmailChange("nou@exemplu.ro", " ") {}
        assertEquals("Scrie parola actuală.", model.emailChangeMessage)
        assertFalse(model.emailChangeBusy)
        // Clearing the store clears the view model at the end of the test.
        store.clear()
        // Lets Compose apply these state writes now: left pending past the test, they stall later screens.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
