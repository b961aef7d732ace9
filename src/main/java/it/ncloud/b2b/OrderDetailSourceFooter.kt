package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Unless all lines are known, a footer notes that the lines come from the server, or that the
 * server has no items when the order is not identified.
 */
@Composable
internal fun LazyItemScope.OrderDetailSourceFooter(state: OrderDetailState) {
    // Nothing shows when all lines are known; identified only chooses which message.
    if (!state.allKnown) {
        SectionFooter(if (state.identified) L.orders.serverSource else L.orders.serverNoItems)
    }
}
