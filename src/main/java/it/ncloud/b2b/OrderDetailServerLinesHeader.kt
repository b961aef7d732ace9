package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Header over the server order lines, with their count. */
@Composable
internal fun LazyItemScope.OrderDetailServerLinesHeader(state: OrderDetailState) {
    // The count is of server lines only; an empty list shows zero.
    SectionLabel(L.orders.items(state.serverLines.size))
}
