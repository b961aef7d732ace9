/*
 * Enters quantities into catalog cells and watches the prices and amounts they produce. A count
 * that is not a pack multiple offers rounding to a pack. Twelve units reach a tier price, and
 * over-limit totes show the limit. qty retries scrolling until the cell exists, and shows polls
 * for text in a tagged node or below it.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import org.junit.Test

/** Quantities in pack steps with retail and tier prices, rounding to a pack, and a quantity limit. */
class QuantityTest : AppTest() {
    private fun qty(seq: Int, q: String) {
        val cell = hasTestTag("catalog.cell.$seq")
        // Scrolling throws until the search results hold the cell, so it is retried.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(cell) }.isSuccess }
        compose.onNode(hasTestTag("qty.field") and hasAnyAncestor(cell), true).performTextReplacement(q)
    }
    /** Waits for [text] in the node tagged [t] or below it. */
    private fun shows(t: String, text: String) = compose.waitUntil(10_000) {
        // The unmerged tree and a substring match let text nested inside the tagged node count.
        compose.onAllNodes((hasTestTag(t) or hasAnyAncestor(hasTestTag(t))) and hasText(text, substring = true), true)
            .fetchSemanticsNodes().isNotEmpty()
    }
    private fun money(s: String) = BigDecimal(s).currencyText

    @Test fun packQuantities() {
        signIn("buyer1", "harbor1")
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        waitTag("catalog.search"); tag("catalog.search").performTextReplacement("TEE100")
        // 5 is not a multiple of the pack of 6, so rounding to 6 is offered.
        qty(1, "5")
        shows("qty.roundTo", L.catalog.roundTo(6))
        tag("qty.roundTo").performScrollTo().performClick()
        // After rounding, 6 units come to 72.00, which is 12.00 each.
        shows("item.amount.1", money("72.00"))
        qty(2, "12")
        // At 12 units the tier price 10.50 applies, and 12 × 10.50 = 126.00.
        shows("item.price.2", money("10.50"))
        shows("item.amount.2", money("126.00"))

        tag("catalog.search").performTextReplacement("hoodie")
        qty(4, "8")
        // 8 hoodies at 34.20 come to 273.60.
        shows("item.amount.4", money("273.60"))

        tag("catalog.search").performTextReplacement("tote")
        qty(6, "30")
        // 30 totes exceed the limit of 24.
        shows("qty.limit.6", L.catalog.qtyLimit(24))
    }
}
