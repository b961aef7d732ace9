package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Per-index content for the local order lines: a [LocalLineRow] for the line at that index. */
internal class ItemContentLambda(
    private val items: List<OrderLineUi>, 
    private val itemImage: @Composable (ItemImageContent, Modifier) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items are read by index, so this list must match the count the lazy list was given.
        val item = items[index]
        LocalLineRow(item, itemImage)
    }
}
