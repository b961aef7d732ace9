/*
 * Types queries into catalog search and waits for the result count and a matching item. It covers
 * name, style code, barcode, and a query with no result, then clears back to the categories. count
 * retries its assertion because the count updates after typing.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/** Search the catalog by name, by style and by barcode; a search with no result; clear. */
class SearchTest : AppTest() {
    private fun count(n: Int) = compose.waitUntil(10_000) {
        runCatching { tag("catalog.search.count").assertTextEquals(L.catalog.searchResults(n)) }.isSuccess
    }

    @Test fun searchCatalog() {
        signIn()
        waitTag("tab.catalog"); tag("tab.catalog").performClick()
        waitTag("catalog.search")
        tag("catalog.search").performTextInput("hoodie")
        // "hoodie" matches two items, cells 4 and 5.
        count(2)
        waitTag("catalog.cell.4")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("catalog.cell.5"))

        tag("catalog.search").performTextReplacement("CAP400")
        // The style code finds one item, the black cap.
        count(1)
        waitText("Twill Cap Black")

        tag("catalog.search").performTextReplacement("012345678905")
        count(1)
        waitText("Classic Tee Navy S")

        tag("catalog.search").performTextReplacement("parka")
        count(0)
        // No result shows the content-unavailable view.
        waitTag("contentUnavailable")

        tag("catalog.search.clear").performClick()
        // Clearing returns to the top categories.
        waitTag("catalog.category.APPAREL")
    }
}
