/*
 * Browses order history by year. An empty year shows the empty state, and the year holding S9001
 * lists it. The order's detail shows server lines. A reorder is first cancelled, then confirmed,
 * and its two lines reach the cart shown on Home.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import org.junit.Test

/** Order history by period, an invoiced order's server lines, and a reorder into the cart. */
class OrdersTest : AppTest() {
    @Test fun historyDetailAndReorder() {
        signIn("buyer1", "harbor1")
        tag("tab.orders").performClick()
        // Two years back holds no orders.
        period(LocalDate.now().year - 2)
        waitTag("orders.empty")
        // S9001 is dated 40 days ago, so its year can be last year in early January.
        period(LocalDate.now().minusDays(40).year)
        waitTag("orders.row.S9001")
        tag("orders.row.S9001").performScrollTo().performClick()
        scrollTo("orderDetail.serverLine.1")
        waitText("HOOD200-GR-M")

        tag("orderDetail.reorder").performClick()
        tag("reorder.cancel").performClick()
        compose.waitForIdle()
        // Cancelling must leave no result dialog behind.
        tag("reorder.result").assertDoesNotExist()
        tag("orderDetail.reorder").performClick()
        tag("reorder.confirm").performClick()
        waitTag("reorder.result")
        // Both lines of S9001 are reordered.
        waitText(L.orders.reorderDone(2))
        tag("reorder.close").performClick()
        tag("orderDetail.back").performClick()
        tag("tab.home").performClick()
        // Home's cart summary is polled until it shows 2 lines.
        compose.waitUntil(30_000) { runCatching { tag("home.list").performScrollToNode(hasText(L.home.cartLines(2))) }.isSuccess }
    }

    /**
     * performScrollToNode throws while the node is not there yet, and runCatching turns that into
     * a retry for up to 30 s.
     */
    private fun scrollTo(t: String) = compose.waitUntil(30_000) {
        runCatching { tag("orderDetail.list").performScrollToNode(hasTestTag(t)) }.isSuccess
    }
}
