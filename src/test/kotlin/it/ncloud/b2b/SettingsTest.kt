/*
 * One test drives the More tab through the row helper: each picked row must become selected while
 * the system default does not. It then recreates the activity, checks the picks and the Korean
 * label again, and switches to Arabic.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertTrue
import org.junit.Test

/** Appearance and language in More's settings, kept across a restart; Arabic lays out right to left. */
class SettingsTest : AppTest() {
    /**
     * Scrolls more.list to the tagged row before returning it, so rows outside the visible part of
     * the list can still be found and clicked.
     */
    private fun row(t: String) = tag("more.list").performScrollToNode(hasTestTag(t)).let { tag(t) }

    @Test fun settings() {
        signIn()
        tag("tab.more").performClick()
        row("settings.appearance.system").assertIsSelected()
        row("settings.appearance.dark").performClick().assertIsSelected()
        row("settings.appearance.system").assertIsNotSelected()
        row("settings.language.system").assertIsSelected()
        row("settings.language.ko").performClick()
        waitText("더보기")

        compose.activityRule.scenario.recreate()
        row("settings.language.ko").assertIsSelected()
        row("settings.appearance.dark").assertIsSelected()
        compose.onNodeWithTag("tab.more").assertTextEquals("더보기")

        row("settings.language.ar").performClick()
        waitText("المزيد")
        // In a right-to-left layout the home tab must lie to the right of the more tab.
        assertTrue(compose.onNodeWithTag("tab.home").getBoundsInRoot().left > compose.onNodeWithTag("tab.more").getBoundsInRoot().left)
    }
}
