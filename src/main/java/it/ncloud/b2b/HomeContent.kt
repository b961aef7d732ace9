/*
 * Builds the scrollable home screen as one LazyColumn whose items appear in a fixed order:
 * optional banners, the summary card, an unauthenticated notice, promotion cards with a footer,
 * the cart section, new arrivals, the recent orders card and the last-sync time. Each optional
 * section is chosen from flags and lists on HomeState, and user actions go straight to the
 * caller's callbacks.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.HomeContent(
    state: HomeState,
    bannerContent: @Composable () -> Unit,
    onOpenCatalog: () -> Unit,
    onHomeQtyChange: (Int, Int) -> Unit,
    onOpenCatalogSearch: () -> Unit,
    onOpenOrders: () -> Unit,
    onReorder: (OrderUi) -> Unit,
    showDiscard: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home.list"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (state.hasBanners) {
            item { bannerContent() }
        }
        item { HomeSummaryCard(onOpenCatalog, state, showDiscard) }
        if (state.isUnauthenticated) {
            item { HomeUnauthenticatedNotice() }
        }
        // Each promotion card is keyed by promo- plus its id, so Compose tracks it by id rather
        // than by position. Two promotions with the same id would give duplicate keys, which the
        // lazy list does not accept.
        state.promotions.forEachIndexed { index, promotion ->
            item(key = "promo-" + promotion.id) {
                HomePromotionCard(promotion, index, state, onHomeQtyChange)
            }
        }
        if (state.promotions.isNotEmpty()) {
            item { HomePromotionsFooter(onOpenCatalogSearch) }
        }
        // The cart section appears while the cart has items, orders are still queued, or prices are outdated.
        if (!state.cartIsEmpty || state.pendingOutboxCount > 0 || state.pricingStale) {
            item { HomeCartSectionTitle() }
            item { HomeCartSummary(state, onOpenCatalog, onOpenOrders) }
        }
        if (state.newArrivals.isNotEmpty()) {
            item { HomeNewArrivalsTitle() }
            item { HomeNewArrivalsSubtitle() }
            item { HomeNewArrivals(state, onHomeQtyChange) }
        }
        // The orders title and card are added unconditionally; the empty history case is handled
        // inside the card.
        item { HomeOrdersSectionTitle() }
        item { RecentOrdersItem(state, onOpenOrders, onReorder) }
        // Copying the property into a local val lets the null check make it a non-null String
        // inside the item lambda.
        val lastSyncedTimeText = state.lastSyncedTimeText
        if (lastSyncedTimeText != null) {
            item { SyncedAtText(lastSyncedTimeText) }
        }
    }
}
