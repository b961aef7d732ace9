/*
 * Places the read-only account rows inside a SectionCard as one lazy list item.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MoreRowsItemContent(
    private val state: MoreState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        SectionCard { MoreRowsSectionContent(state).invoke(this) }
    }
}
