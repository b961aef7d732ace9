package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Header over the local order lines, with their count. */
@Composable
internal fun LazyItemScope.OrderDetailLinesHeader(state: OrderDetailState) {
    // The count is of local lines only; an empty list shows zero.
    SectionLabel(L.orders.items(state.localLines.size))
}
