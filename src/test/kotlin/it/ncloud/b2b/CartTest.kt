/*
 * Drives the cart through the UI. Two items get quantities from catalog search results, and the
 * second exceeds its limit. Lowering that line clears the violation, and the totals are awaited as
 * formatted currency. Then a line is removed and the cart is cleared. Each step relies on the cart
 * state the previous step left.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.math.BigDecimal
import org.junit.Test

/** Cart lines, a quantity-limit violation, change and remove a line, totals with tax, clear. */
class CartTest : AppTest() {
    /**
     * Quantity fields sit inside merged cells or lines, so the lookup uses the unmerged tree and
     * picks the field below the given tag.
     */
    private fun field(under: String) = compose.onNode(hasTestTag("qty.field") and hasAnyAncestor(hasTestTag(under)), true)
    private fun total(t: String, amount: String) {
        tag("cart.list").performScrollToNode(hasTestTag(t))
        // Totals are recomputed after a change, so this polls for up to 10 s rather than asserting
        // once.
        compose.waitUntil(10_000) {
            // The amount is formatted with currencyText, so the match follows the app's own
            // formatting; for example, "157.00" becomes the shown currency string.
            compose.onAllNodes(hasTestTag(t) and hasText(BigDecimal(amount).currencyText), true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun cart() {
        signIn("buyer1", "harbor1")
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        waitTag("catalog.search"); tag("catalog.search").performTextReplacement("TEE100-NV-S")
        waitTag("catalog.cell.1"); field("catalog.cell.1").performTextReplacement("12")
        tag("catalog.search").performTextReplacement("tote")
        waitTag("catalog.cell.6"); field("catalog.cell.6").performTextReplacement("30")
        waitTag("catalog.cart"); tag("catalog.cart").performClick()

        waitTag("cart.line.1"); waitTag("cart.line.6")
        // The violations block is present at this point because 30 units of item 6 exceed its
        // limit.
        tag("cart.list").performScrollToNode(hasTestTag("cart.violations"))
        // Two units are within the limit, so the next assertion can expect no violations.
        field("cart.line.6").performTextReplacement("2")
        total("cart.subtotal", "157.00")
        compose.onAllNodesWithTag("cart.violations", true).assertCountEquals(0)
        // Tax is 12.95: 157.00 at 8.25% is 12.9525, which rounds to 12.95.
        total("cart.tax", "12.95")
        // 157.00 + 12.95 = 169.95.
        total("cart.total", "169.95")

        tag("cart.remove.6").performScrollTo().performClick()
        total("cart.subtotal", "126.00")
        compose.onAllNodesWithTag("cart.line.6", true).assertCountEquals(0)
        tag("cart.clear").performClick()
        waitText(L.cart.empty)
    }
}
