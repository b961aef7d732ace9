/*
 * Adapts a per-item span function to the grid's (scope, index) form by looking up the item at that
 * index in items on each call.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CatalogItemSpan(
    private val span: (LazyGridItemSpanScope, Int, CatalogItemUi) -> GridItemSpan,
    private val items: List<CatalogItemUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
