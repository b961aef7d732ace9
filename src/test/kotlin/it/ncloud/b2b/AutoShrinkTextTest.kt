/*
 * Renders AutoShrinkText on its own under Robolectric, with native graphics so real text metrics
 * decide whether the name fits. The test then reads back the layout the text node reports and
 * checks the font size it settled on. A name far too long for three lines at 80 dp has to end at
 * the shrink floor.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The style detail rows: an item name that overflows its three lines is shrunk (native graphics measure the text). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoShrinkTextTest {
    /**
     * The rule supplies setContent, waitForIdle and the semantics lookups used below.
     */
    @get:Rule val compose = createComposeRule()

    @Test fun longNameShrinksToItsFloor() {
        val name = "Heavyweight Organic Cotton Classic Crew Neck Tee Navy Extra Large Long Sleeve Edition"
        // At 80 dp wide, this name overflows three lines even after shrinking, so the only passing
        // result is the floor size.
        compose.setContent { AutoShrinkText(name, MaterialTheme.typography.bodyMedium, 3, 0.75f, Modifier.width(80.dp)) }
        compose.waitForIdle()
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action appends the node's current layout to the list, and
        // single() fails unless exactly one layout was added.
        compose.onNodeWithText(name).fetchSemanticsNode().config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
        // bodyMedium's 14 sp scaled by the 0.75 floor gives 10.5 sp, with 0.01 allowed for float
        // error.
        assertEquals(14f * 0.75f, layouts.single().layoutInput.style.fontSize.value, 0.01f)
    }
}
