package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The order total, emphasized, in a card. */
@Composable
internal fun LazyItemScope.OrderDetailTotalItem(order: OrderUi) {
    SectionCard {
        CardPadding {
            // Passing true emphasizes this row over other amount rows.
            AmountRow(L.cart.total, order.total, true)
        }
    }
}
