/*
 * Renders one lazy-grid cell per index: the item at that index becomes a clickable card or, when
 * state.searchRows has an entry at the same index, a quantity row wired to onQtyChange.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CatalogSearchItemContent(
    private val items: List<CatalogItemUi>,
    private val state: CatalogState,
    private val onOpenItem: (CatalogItemUi) -> Unit,
    private val itemImage: @Composable (CatalogItemUi) -> Unit,
    private val onQtyChange: (CatalogItemUi, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Rows are matched to items by position only, so an index past the end of searchRows
        // yields null and a card.
        val row = state.searchRows.getOrNull(index)
        if (row == null) {
            val onClick = remember(onOpenItem, item) { { onOpenItem(item) } }
            ItemCard(
                item = item,
                onClick = onClick,
                itemImage = itemImage,
            )
        } else {
            val onRowQtyChange = remember(onQtyChange, item) { { qty: Int -> onQtyChange(item, qty) } }
            ItemQtyRow(
                row = row,
                onQtyChange = onRowQtyChange,
            )
        }
    }
}
