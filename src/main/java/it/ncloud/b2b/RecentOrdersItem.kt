/*
 * Wraps the recent-orders section in a SectionCard, forming one item of the home screen's lazy
 * list.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RecentOrdersItem(
    state: HomeState,
    onOpenOrders: () -> Unit,
    onReorder: (OrderUi) -> Unit,
) {
    SectionCard {
        RecentOrdersSectionContent(state, onOpenOrders, onReorder)
    }
}
