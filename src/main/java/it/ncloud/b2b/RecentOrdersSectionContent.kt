/*
 * Lists at most five orders, each row with a trailing lambda that passes that order to onReorder,
 * then a see-all row that calls onOpenOrders. An empty history shows padded empty content instead.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.RecentOrdersSectionContent(
    state: HomeState,
    onOpenOrders: () -> Unit,
    onReorder: (OrderUi) -> Unit,
) {
    // Only the five most recent orders are listed on the home screen.
    val orders = state.orderHistory.take(5)
    if (orders.isEmpty()) {
        CardPadding {
            RecentOrdersEmptyContent(state)
        }
    } else {
        for ((index, order) in orders.withIndex()) {
            // Dividers go only between rows and once more before the see-all row, so three orders
            // get three dividers in all.
            if (index > 0) {
                RowDivider()
            }
            HomeOrderRow(order) {
                onReorder(order)
            }
        }
        RowDivider()
        HomeActionRow(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            L.home.seeAllOrders,
            onClick = onOpenOrders,
        )
    }
}
