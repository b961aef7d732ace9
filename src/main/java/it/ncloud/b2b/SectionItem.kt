/*
 * Wraps the waiting-aware content in a section card as one lazy-list item, passing the card
 * block's receiver on as the column scope.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionItem(
    private val waiting: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            SectionCardContent(waiting).invoke(this)
        }
    }
}
