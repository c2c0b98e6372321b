/*
 * Robolectric tests of the login form reached from the signed-out welcome screen, covering a
 * refused password and the switch that remembers the login on the phone. Each test signs up first,
 * then signedOutLogin logs out through the repository and opens the form.
 * StandInCredentialProvider.saved is read after each login to check which email and password pairs
 * were stored.
 */
package ro.rensavex.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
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
import ro.rensavex.stub.StandInCredentialProvider

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val email = "ana@exemplu.ro"
    private val password = "parola-buna"

    /**
     * Requiring a click action as well as the text picks the button rather than a plain label with
     * the same wording.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * hasText also matches a field's label, so fields are found by label even while they are
     * empty.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun signedOutLogin(): ActivityScenario<MainActivity> {
        // Logging out before launch makes the activity start on the welcome screen, even though
        // signUp left a session behind.
        runBlocking { ServiceLocator.authRepository(host.context).logout() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Am deja cont")
        click("Am deja cont")
        return scenario
    }

    @Test fun wrongPasswordIsRefusedAndAnUnrememberedLoginKeepsNothing() {
        host.signUp(email, password)
        signedOutLogin().use {
            field("Adresa de email").performTextInput(email)
            field("Parola").performTextInput("parola-rea")
            click("Intră în cont")
            compose.waitForText("Email sau parolă incorectă.")

            // performTextInput appends to existing text, so the wrong password is cleared first.
            field("Parola").performTextClearance()
            field("Parola").performTextInput(password)
            // The second test saves credentials without touching this switch, so it starts on and
            // this click turns it off.
            compose.onNodeWithText("Ține-mă minte pe acest telefon").performScrollTo().performClick()
            click("Intră în cont")
            compose.waitForText("Bine ai venit")
        }
        // With the switch off, a successful login stores nothing in the provider.
        assertEquals(emptyMap<String, String>(), StandInCredentialProvider.saved)
        signedOutLogin().use {
            // On the next visit the email is not prefilled and the switch is shown off.
            field("Adresa de email").assert(!hasText(email))
            compose.onNodeWithText("Ține-mă minte pe acest telefon").assertIsOff()
        }
    }

    @Test fun rememberedLoginFillsEmailAndOffersPassword() {
        host.signUp(email, password)
        signedOutLogin().use {
            field("Adresa de email").performTextInput(email)
            field("Parola").performTextInput(password)
            click("Intră în cont")
            compose.waitForText("Bine ai venit")
        }
        // With the switch left on, exactly this one email and password pair is stored.
        assertEquals(mapOf(email to password), StandInCredentialProvider.saved)

        signedOutLogin().use { scenario ->
            field("Adresa de email").assert(hasText(email)).performTextClearance()
            click("Folosește o parolă salvată")
            // Waits up to 10 seconds for some text field to hold the email again after the saved
            // password is chosen.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(email)).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { saveScreenshot(it, "sign-in-saved-password") }
            click("Intră în cont")
            compose.waitForText("Bine ai venit")
        }
    }
}
