/*
 * Adds items through the scan screen's manual field. A retail barcode is added with the add
 * button, and a case barcode with the keyboard action, as a wedge scanner ends its input. A model
 * number is added with the add button. An unknown code fails without counting. The log and cart
 * counter are checked, and all three items appear as cart lines. The screen is 800 dp high.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.Config

/** Typed and keyboard-wedge codes (barcode, case barcode, model number) into the cart; an unknown code. */
@Config(qualifiers = "h800dp")
class ScanTest : AppTest() {
    /**
     * Matches text in the tagged node or below it, in the unmerged tree.
     */
    private fun shows(t: String, text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes((hasTestTag(t) or hasAnyAncestor(hasTestTag(t))) and hasText(text, substring = true), true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun scanCodes() {
        signIn()
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        waitTag("catalog.scan"); tag("catalog.scan").performClick()
        waitTag("scan.manual")
        // This barcode belongs to item 1, as search by barcode also shows.
        tag("scan.manual").performTextInput("012345678905")
        tag("scan.add").performClick()
        waitTag("scan.thumb.1")
        tag("scan.manual").performTextInput("10012345678950")
        // The IME action submits without the add button.
        tag("scan.manual").performImeAction()
        waitTag("scan.thumb.7")
        // The case code adds 12 units of item 7.
        shows("scan.log", "+12")
        tag("scan.manual").performTextInput("MT100M")
        tag("scan.add").performClick()
        waitTag("scan.thumb.2")
        // The model number adds 6 units of item 2.
        shows("scan.log", "+6")
        tag("scan.manual").performTextInput("999000111")
        tag("scan.add").performClick()
        shows("scan.failure", L.scan.notFound("999000111"))
        // Only the three codes that matched are counted.
        shows("scan.log", L.scan.addedCount(3))

        // 1 + 12 + 6 = 19 units.
        shows("scan.cart", L.scan.cart(19))
        tag("scan.cart").performClick()
        waitTag("catalog.cart"); tag("catalog.cart").performClick()
        waitTag("cart.line.1"); waitTag("cart.line.2"); waitTag("cart.line.7")
    }
}
