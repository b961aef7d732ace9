/*
 * Fills a section card's body with padding around the waiting-aware icon and guide, both driven by
 * the same waiting state passed in.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionCardContent(
    private val waiting: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        CardPadding {
            WaitingIconContent(waiting)()
        }
    }
}
