/*
 * Drives the catalog, cart and confirm screens through small helpers and checks both sides of each
 * order. One side is the order the local server stored, read straight from its private list. The
 * other is the outcome text on screen. The second order is sent only after the server stops.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Confirm (ship-to, PO, memo) and send an order through the outbox; with the server gone the outcome says so. */
class SubmitOrderTest : AppTest() {
    /**
     * Polls the unmerged tree for up to 30 seconds until a node under the tagged container
     * contains the text; with no match it fails by timeout.
     */
    private fun shows(under: String, text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasAnyAncestor(hasTestTag(under)) and hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun add(search: String, seq: Int, qty: String) {
        waitTag("catalog.search"); tag("catalog.search").performTextReplacement(search)
        waitTag("catalog.cell.$seq")
        compose.onNode(hasTestTag("qty.field") and hasAnyAncestor(hasTestTag("catalog.cell.$seq")), true).performTextReplacement(qty)
    }
    private fun toConfirm() {
        waitTag("catalog.cart"); tag("catalog.cart").performClick()
        waitTag("cart.confirm"); tag("cart.confirm").performClick()
        waitTag("confirm.submit")
    }

    /**
     * Reads the stub server's private orders list by reflection. The filter keeps only orders with
     * a non-empty ClientId, which placeOrder copies from the request.
     */
    @Suppress("UNCHECKED_CAST")
    private fun placed() = (server.javaClass.getDeclaredField("orders").apply { isAccessible = true }.get(server) as List<JSONObject>)
        .filter { it.optString("ClientId").isNotEmpty() }

    @Test fun submitOrder() {
        signIn("buyer1", "harbor1")
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        add("TEE100-NV-M", 2, "12")
        add("tote", 6, "2")
        toConfirm()
        tag("confirm.shipTo.1002").performClick()
        tag("confirm.list").performScrollToNode(hasTestTag("confirm.memo"))
        tag("confirm.po").performTextInput("PO-77")
        tag("confirm.memo").performTextInput("Dock door 3")
        tag("confirm.submit").performClick()
        waitTag("confirm.finish")
        val order = placed().single()
        assertEquals("PO-77", order.getString("PONo"))
        assertEquals("Dock door 3", order.getString("Memo"))
        // Each line reads ItemSeq:Qty:Price, here item 2 at 12 × 10.50 and item 6 at 2 × 15.50.
        // The server keeps quantities as the BigDecimal it parsed, so the two decimals are those
        // the app sent.
        assertEquals("2:12.00:10.50 6:2.00:15.50", (0 until order.getJSONArray("lines").length()).joinToString(" ") {
            order.getJSONArray("lines").getJSONObject(it).run { "${get("ItemSeq")}:${get("Qty")}:${getString("Price")}" }
        })
        tag("confirm.list").performScrollToNode(hasTestTag("confirm.outcome"))
        shows("confirm.outcome", order.getString("OrderID"))

        tag("confirm.finish").performClick()
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        add("tote", 6, "1")
        toConfirm()
        // Stopping the server makes this submit fail, so the outcome must show the queued text
        // instead of an order id.
        server.stop()
        tag("confirm.submit").performClick()
        shows("confirm.outcome", L.order.queued)
    }
}
