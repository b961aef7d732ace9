package it.ncloud.b2b

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test

/** J3: Home's banner, promotion quantity rows and cart summary, recent orders, synced-at text and its links. */
class J03HomeTest : AppTest() {
    private fun scrollTo(t: String) = tag("home.list").performScrollToNode(hasTestTag(t))

    @Test fun home() {
        signIn("buyer1", "harbor1")
        tag("home.customer").assertTextEquals(L.home.greeting("Blue Harbor Boutique"))
        waitTag("home.banner")

        // A pack of the first promotion's first item goes into the cart.
        val increase = hasContentDescription(L.action.increase) and hasAnyAncestor(hasTestTag("home.promo.0"))
        tag("home.list").performScrollToNode(increase)
        compose.onAllNodes(increase, useUnmergedTree = true)[0].performClick()
        compose.onNodeWithText(L.home.promoRemaining("4")).assertExists()
        scrollTo("home.cartTotal")
        tag("home.cartTotal").assertTextContains("$164.54", substring = true) // 4 x $38.00 and 8.25% tax

        scrollTo("home.order.S9001")
        compose.onNode(hasText("$278.00", substring = true) and hasAnyAncestor(hasTestTag("home.order.S9001")), true).assertExists()
        tag("home.list").performScrollToNode(hasText(L.home.syncedAt(""), substring = true))
        compose.onNodeWithText(L.home.seeAllOrders).performClick()
        waitTag("orders.list")
        tag("tab.home").performClick()

        // A new order over a non-empty cart asks before the cart is discarded.
        scrollTo("home.newOrder")
        compose.onNodeWithTag("home.newOrder").assertTextContains(L.home.discardAndNew).performClick()
        tag("home.discardConfirm").performClick()
        waitTag("catalog.search")
        tag("tab.home").performClick()
        scrollTo("home.newOrder")
        compose.onNodeWithTag("home.newOrder").assertTextContains(L.home.newOrder)

        tag("home.statement").performClick()
        waitTag("statement.back")
        tag("statement.back").performClick()
        tag("home.library").performClick()
        waitTag("library.list")
        tag("tab.home").performClick()
        tag("home.scan").performClick()
        waitTag("scan.manual")
    }
}
