/*
 * Goes through onboarding in the real activity: the start button, the age answer, the terms and
 * research consent, up to the account form. It then checks on the stub which consents the new
 * account was stored with. One test takes the path with research and newsletter. The other checks
 * the form's own validation, the error for an address already in use and the opposite consent
 * choices.
 */
package ro.rensavex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.rensavex.app.data.ServiceLocator

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val newsletterBox = "Vreau să primesc pe email noutăți"
    private val contactBox = "Echipa mă poate anunța și contacta pe email"

    /**
     * Text plus a click action, so a button is hit rather than a heading with the same words.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Consent labels are longer than the text passed in, hence substring. The node is scrolled to
     * first, since a checkbox may lie below the visible part of the form.
     */
    private fun tick(label: String) = compose.onNodeWithText(label, substring = true).performScrollTo().performClick()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Each field is cleared first because text input appends to what is already there.
     */
    private fun type(email: String, password: String) {
        field("Adresa de email").performTextClearance()
        field("Adresa de email").performTextInput(email)
        field("Parolă").performTextClearance()
        field("Parolă").performTextInput(password)
    }

    private fun onboardTo(research: Boolean): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Începe", substring = true)
        click("Începe")
        // Answering no must first show the thank-you message; the test then takes the adult
        // answer, which continues the flow.
        click("Nu")
        compose.onNodeWithText("Mulțumim pentru interes", substring = true).assertExists()
        click("Da, am peste 18 ani")
        click("Continuă")
        click("Am înțeles")
        if (research) tick("Da, sunt de acord")
        click("Continuă")
        compose.waitForText("Creează cont", substring = true)
        return scenario
    }

    /**
     * Projects the stub's account onto the seven consent fields; !! fails the test when no account
     * exists for the address.
     */
    private fun account(email: String) = host.server.account(email)!!.let { a ->
        listOf("age_confirmed_18_plus", "app_terms_accepted", "privacy_notice_acknowledged", "research_consent",
            "updates_opt_in", "contact_opt_in", "contact_via_email").associateWith { a[it] }
    }

    @Test fun onboardingSignsUpWithTheChosenConsents() {
        onboardTo(research = true).use { scenario ->
            type("ana@exemplu.ro", "parola-buna")
            tick(newsletterBox)
            compose.waitForIdle()
            scenario.onActivity { saveScreenshot(it, "onboarding-register") }
            click("Creează cont")
            compose.waitForText("Bine ai venit", substring = true)
        }
        assertEquals(
            mapOf("age_confirmed_18_plus" to true, "app_terms_accepted" to true, "privacy_notice_acknowledged" to true,
                "research_consent" to true, "updates_opt_in" to true, "contact_opt_in" to false, "contact_via_email" to false),
            account("ana@exemplu.ro"),
        )
    }

    @Test fun registerRefusesBadInputAndTakenEmail() {
        // The address is taken by an account that is created and then logged out, so onboarding
        // starts signed out.
        host.signUp("ana@exemplu.ro")
        runBlocking { ServiceLocator.authRepository(host.context).logout() }
        onboardTo(research = false).use {
            val create = compose.onNode(hasText("Creează cont") and hasClickAction())
            // The create button stays disabled for an address with no dot in its domain and for a
            // seven-character password.
            type("ana@exemplu", "parola-buna")
            create.assertIsNotEnabled()
            type("ana@exemplu.ro", "parola7")
            create.assertIsNotEnabled()

            type("ana@exemplu.ro", "parola-buna")
            tick(contactBox)
            create.assertIsEnabled().performClick()
            compose.waitForText("Există deja un cont cu acest email.", substring = true)

            type("ion@exemplu.ro", "parola-buna")
            create.performClick()
            compose.waitForText("Bine ai venit", substring = true)
        }
        // Research stays false because its box was not ticked, and the contact box sets both
        // contact_opt_in and contact_via_email.
        assertEquals(
            mapOf("age_confirmed_18_plus" to true, "app_terms_accepted" to true, "privacy_notice_acknowledged" to true,
                "research_consent" to false, "updates_opt_in" to false, "contact_opt_in" to true, "contact_via_email" to true),
            account("ion@exemplu.ro"),
        )
    }
}
