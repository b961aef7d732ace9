/*
 * Checks the More tab's account rows after a restart, so they come from stored data. It then
 * switches the ship-to address and signs out. A second customer signs in and must see only their
 * own account. Steps run in order because each relies on the session state the previous one left.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/** The More tab's account rows (after the app is opened again), the ship-to choice and sign out (sync now and the image cache: AfterSyncTest). */
class MoreTest : AppTest() {
    @Test fun more() {
        signIn("buyer1", "harbor1")
        // The restart reopens the app on its stored data, so the rows below are read from that
        // storage.
        restart()
        tag("tab.more").performClick()
        // "Net 30" showing signals that the account rows have loaded.
        waitText("Net 30")
        // Each label and its value are separate text nodes, so both are checked for each row.
        for ((label, value) in listOf(L.home.customer to "Blue Harbor Boutique", L.more.loginId to "buyer1", L.more.terms to "Net 30", L.more.shipMethod to "Ground")) {
            compose.onNodeWithText(label).assertExists()
            compose.onNodeWithText(value).assertExists()
        }

        // Scrolling to 1002, the later row, brings both ship-to rows into reach.
        tag("more.list").performScrollToNode(hasTestTag("more.shipTo.1002"))
        tag("more.shipTo.1001").assertIsSelected()
        tag("more.shipTo.1002").performClick().assertIsSelected()
        // Selecting 1002 deselects 1001, so only one address is chosen.
        tag("more.shipTo.1001").assertIsNotSelected()

        tag("more.list").performScrollToNode(hasTestTag("more.signOut"))
        tag("more.signOut").performClick()
        waitTag("setup.signIn")
        // The company name survives sign-out; only the login changes.
        tag("setup.companyName").assertTextEquals("ACME")

        // The next customer sees none of the last one's data.
        tag("setup.loginId").performTextInput("buyer2")
        tag("setup.password").performTextInput("cedar2")
        tag("setup.signIn").performClick()
        // This waits on the model reaching Ready for up to 60 s, not on a tag.
        compose.waitUntil(60_000) { model.stage == AppModel.Stage.Ready }
        tag("tab.more").performClick()
        waitText("COD")
        compose.onNodeWithText("Cedar Lane Goods").assertExists()
        // buyer1's address 1001 must not appear for buyer2.
        tag("more.shipTo.1001").assertDoesNotExist()
    }
}
