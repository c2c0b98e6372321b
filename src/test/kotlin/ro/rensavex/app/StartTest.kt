/*
 * Robolectric tests of which first screen MainActivity shows: the welcome screen when signed out,
 * the dashboard after signUp, and the login form with a password-changed note when it is opened
 * from a reset link.
 */
package ro.rensavex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun signedOutStartsOnWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Începe")
            compose.onNodeWithText("Am deja cont").assertExists()
        }
    }

    @Test fun signedInStartsOnDashboard() {
        host.signUp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Bine ai venit")
            compose.onNodeWithText("Începe").assertDoesNotExist()
            scenario.onActivity { saveScreenshot(it, "start-dashboard") }
        }
    }

    @Test fun resetLinkOpensLoginWithPasswordChangedNote() {
        host.signUp()
        // The intent names MainActivity explicitly and carries the login link as its data, so the
        // activity receives the link at launch without any intent resolution.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rensavex://login?reset=1"), host.context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            compose.waitForText("Parola a fost schimbată", substring = true)
            compose.onNodeWithText("Adresa de email").assertExists()
            scenario.onActivity { saveScreenshot(it, "start-reset-link") }
        }
    }
}
