/*
 * Signs up, opens the home screen and taps through its bottom tabs. The map and followed-places
 * tabs show only placeholder texts, and the profile tab replaces the welcome content with the
 * participant code.
 */
package ro.rensavex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    private val host = AppHostRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Matching on a click action selects the tab itself rather than some other node with the same
     * text.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    @Test fun mapAndFollowedShowPlaceholdersAndProfileOpens() {
        host.signUp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bine ai venit")).fetchSemanticsNodes().isNotEmpty() }
            tab("Hartă")
            compose.onNodeWithText("Harta · în pregătire").assertExists()
            compose.onNodeWithText("harta semnelor de instabilitate", substring = true).assertExists()
            scenario.onActivity { saveScreenshot(it, "home-map-tab") }
            tab("Urmărite")
            compose.onNodeWithText("Urmărite · în pregătire").assertExists()
            compose.onNodeWithText("Vei putea urmări locurile", substring = true).assertExists()
            tab("Profil")
            compose.onNodeWithText("Codul tău de participant").assertExists()
            compose.onNodeWithText("Bine ai venit").assertDoesNotExist()
        }
    }
}
