/*
 * Only checks that the first screen shows the start button, then saves it; the stub's address is
 * printed for use by hand.
 */
package ro.rensavex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app: the stub server and MainActivity under Robolectric; saves the first screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private val host = AppHostRule()
    /**
     * This rule starts the activity itself, so the host rule must wrap it and reset the app's
     * state before launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun firstScreen() {
        compose.onNodeWithText("Începe").assertExists()
        saveScreenshot(compose.activity, "launch")
        println("Stub server: ${host.server.baseUrl}; screenshot: target/screenshots/launch.png")
    }
}
