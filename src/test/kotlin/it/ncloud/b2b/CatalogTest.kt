/*
 * Walks the category tree by tapping tagged nodes. Along the way it checks the breadcrumb, the
 * style's item cells, and the style detail's tier price. It confirms an inactive item is not
 * listed, then goes home and up a level. open waits for each tag before clicking it, so every tap
 * lands on the screen the previous tap led to.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test

/** Browse the category tree to a style's items, open the style detail, and back up the path. */
class CatalogTest : AppTest() {
    private fun open(t: String) { waitTag(t); tag(t).performClick() }

    @Test fun browseCatalog() {
        signIn()
        open("tab.catalog")
        open("catalog.category.APPAREL")
        waitTag("catalog.category.HOOD200")
        open("catalog.category.TEE100")
        tag("catalog.crumb.APPAREL").assertIsDisplayed()
        waitTag("catalog.cell.1")
        waitText("Classic Tee Navy S")
        // The item grid is the node with a scroll-to-index action, and cell 3 may be off-screen
        // until it is scrolled to.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("catalog.cell.3"))
        waitText("Classic Tee Navy L")

        open("catalog.style")
        waitTag("item.price.2")
        // The price text holds more than the number, so only a substring is matched.
        tag("item.price.2").assertTextContains("12.00", substring = true)
        open("qty.save")

        open("catalog.crumb.home")
        open("catalog.category.ACCESS")
        open("catalog.category.CAP400")
        waitText("Twill Cap Black")
        // The retired red cap (inactive) is not listed.
        compose.onAllNodesWithTag("catalog.cell.8", useUnmergedTree = true).assertCountEquals(0)
        open("catalog.up")
        // Going up from CAP400 lands on the level that lists the TOTE300 category.
        waitTag("catalog.category.TOTE300")
    }
}
