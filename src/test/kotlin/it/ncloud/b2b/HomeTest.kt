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
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test

/** Home's banner, promotion quantity rows and cart summary, recent orders and pull to refresh, synced-at text and its links. */
class HomeTest : AppTest() {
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

        // An order placed elsewhere shows after a pull to refresh.
        (URL(server.apiURL + "insOrder").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("""{"CompanySeq":1,"CustomerSeq":101,"DeliveryAddrSeq":1001,"Terms":1,"ShipMethod":1,"OrderID":"W1",
                "OrderDateStr":"${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}","orderDetailList":[{"ItemSeq":6,"Qty":2,"Price":"15.50"}]}""".toByteArray()) }
            inputStream.close()
        }
        tag("home.list").performScrollToIndex(0).performTouchInput { swipeDown() }
        compose.waitUntil(30_000) { model.orderHistory.any { it.orderID == "W1" } }
        scrollTo("home.order.W1")
        // Home lists the period chosen in Orders: S9001's, which is last year early in January.
        tag("tab.orders").performClick()
        period(LocalDate.now().minusDays(40).year)
        tag("tab.home").performClick()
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
