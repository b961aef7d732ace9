/*
 * Composables that draw the sections of the Home list, each reading the shared HomeState and
 * reporting user actions through callbacks instead of changing state. Quantity edits from the
 * promotion and new-arrival rows go through onHomeQtyChange as an item sequence plus the new
 * quantity. The summary card does not show the discard prompt itself; it flips a showDiscard state
 * owned by the caller, which draws the dialog. Rows inside a card are separated with RowDivider
 * only between entries, never above the first.
 */
package it.ncloud.b2b

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.EventPromotions
import it.ncloud.b2b.core.quantityText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The parts of the Home list, in the order HomeContent shows them.

/** Greeting card with the new-order action; over a non-empty cart it asks through [showDiscard]. */
@Composable
internal fun HomeSummaryCard(onOpenCatalog: () -> Unit, state: HomeState, showDiscard: MutableState<Boolean>) {
    SectionCard {
        CardPadding {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L.home.whatNext, style = MaterialTheme.typography.titleMedium)
                // With an empty cart the button opens the catalog directly. Otherwise it only sets
                // showDiscard, so the caller's confirmation decides, and the label changes to
                // match.
                Button(
                    onClick = { if (state.cartIsEmpty) onOpenCatalog() else showDiscard.value = true },
                    modifier = Modifier.fillMaxWidth().testTag("home.newOrder"),
                ) {
                    Icon(Icons.Filled.AddShoppingCart, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (state.cartIsEmpty) L.home.newOrder else L.home.discardAndNew)
                }
            }
        }
    }
}

@Composable
internal fun HomeUnauthenticatedNotice() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp).testTag("home.unauthenticated"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and text share warningColor so the notice reads as one warning.
        Icon(Icons.Filled.Warning, contentDescription = null, tint = warningColor)
        Spacer(Modifier.width(8.dp))
        Text(L.home.unauthenticated, color = warningColor, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One promotion: its threshold, how far the cart is, and a quantity row per item. */
@Composable
internal fun HomePromotionCard(
    promotion: EventPromotions.Promotion,
    index: Int,
    state: HomeState,
    onHomeQtyChange: (Int, Int) -> Unit,
) {
    SectionCard(Modifier.testTag("home.promo.$index")) {
        CardPadding {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    if (promotion.isShared) {
                        // The shared form also names how many items the one threshold is spread
                        // over.
                        L.home.promoSharedOnly(promotion.items.size.toString(), promotion.threshold.quantityText)
                    } else {
                        L.home.promoEachOnly(promotion.threshold.quantityText)
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                // A zero threshold counts as met.
                val fraction = if (promotion.threshold.signum() > 0) {
                    // The bar shows the cart's share of the threshold. For example, a cart
                    // quantity of 6 against a threshold of 10 fills it to 0.6.
                    promotion.cartQty.toFloat() / promotion.threshold.toFloat()
                } else 1f
                // coerceIn keeps an overfilled promotion at a full bar. For example, 15 against 10
                // gives 1.5, shown as 1.0.
                LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                Text(
                    if (promotion.isMet) L.home.promoApplied else L.home.promoRemaining(promotion.remaining.quantityText),
                    color = if (promotion.isMet) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only items with an entry in promotionRows get a row. A missing one is skipped without
        // its divider, so no stray divider is drawn.
        promotion.items.forEach { member ->
            val row = state.promotionRows[member.item.itemSeq] ?: return@forEach
            RowDivider()
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The row is shown with this promotion's event price and met flag, so the same
                // item can look different on different promotion cards.
                ItemQtyRow(
                    row.copy(promoPrice = member.eventPrice, promoIsMet = promotion.isMet),
                    onQtyChange = { qty -> onHomeQtyChange(row.itemSeq, qty) },
                )
            }
        }
    }
}

@Composable
internal fun HomePromotionsFooter(onOpenCatalogSearch: () -> Unit) {
    TextButton(onClick = onOpenCatalogSearch, modifier = Modifier.testTag("home.promoSearch")) {
        Text(L.home.promoSearch)
    }
}

@Composable
internal fun HomeCartSectionTitle() {
    SectionLabel(L.home.cartInProgress)
}

/** The cart in progress, orders waiting in the outbox, and the stale-price warning, as they apply. */
@Composable
internal fun HomeCartSummary(state: HomeState, onOpenCatalog: () -> Unit, onOpenOrders: () -> Unit) {
    SectionCard {
        // Tracks whether a row is already drawn, so a divider goes only between rows. For example,
        // with an empty cart, pending orders and stale prices, the outbox row comes first, then a
        // divider and the warning.
        var first = true
        if (!state.cartIsEmpty) {
            first = false
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpenCatalog).testTag("home.cart")
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.ShoppingCart, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Text(L.home.cartLines(state.cartLineCount), Modifier.weight(1f))
                Text(state.cartTotalText, Modifier.testTag("home.cartTotal"), style = MaterialTheme.typography.titleSmall)
            }
        }
        // Orders still in the outbox get a row that opens the orders screen.
        if (state.pendingOutboxCount > 0) {
            if (!first) RowDivider()
            first = false
            HomeActionRow(Icons.AutoMirrored.Filled.Send, L.home.pendingOrders(state.pendingOutboxCount), onOpenOrders)
        }
        // The warning is always the last possible row, so first needs no update after it.
        if (state.pricingStale) {
            if (!first) RowDivider()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("home.pricingStale"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Warning, contentDescription = null, tint = warningColor)
                Spacer(Modifier.width(12.dp))
                Text(L.home.pricingStale, color = warningColor, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
internal fun HomeNewArrivalsTitle() {
    SectionLabel(L.home.newArrivals)
}

/** The date the new-arrival window starts, [NEW_ARRIVAL_MONTHS] months back. */
@Composable
internal fun HomeNewArrivalsSubtitle() {
    // The text is built once per composition, so a screen left open past midnight keeps the
    // earlier date. Today is formatted as yyyyMMdd in Locale.US so the digits stay ASCII, and
    // newArrivalCutoff must return the same eight-character form, because the next line splits it
    // by position into year, month and day with dashes and would throw on a shorter string.
    val since = remember {
        val cutoff = newArrivalCutoff(SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()))
        "${cutoff.take(4)}-${cutoff.substring(4, 6)}-${cutoff.takeLast(2)}"
    }
    Text(
        L.home.newArrivalsSince(since),
        modifier = Modifier.padding(start = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun HomeNewArrivals(state: HomeState, onHomeQtyChange: (Int, Int) -> Unit) {
    SectionCard(Modifier.testTag("home.newArrivals")) {
        // A divider goes before every arrival except the first.
        state.newArrivals.forEachIndexed { index, arrival ->
            if (index > 0) RowDivider()
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                ItemQtyRow(arrival.row, onQtyChange = { qty -> onHomeQtyChange(arrival.row.itemSeq, qty) })
                // The added-on line appears only when the arrival has a date text.
                arrival.addedText?.let {
                    Text(
                        L.home.newArrivalsDate(it),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
internal fun HomeOrdersSectionTitle() {
    SectionLabel(L.home.recentOrders)
}

/** One recent order: date and number, status and total, and a reorder action. */
@Composable
internal fun HomeOrderRow(order: OrderUi, onReorder: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().testTag("home.order.${order.id}").padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The date string is shown through getFormattedYMD rather than as stored.
            Text(order.orderDateStr.getFormattedYMD(), style = MaterialTheme.typography.bodyMedium)
            Text(
                listOfNotNull(order.orderID, order.poNumber.ifBlank { null }, order.status.label).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(order.total.currencyText, style = MaterialTheme.typography.titleSmall)
        // Each row's tag includes the order id, so tests can tap the reorder action for a specific
        // order.
        TextButton(onClick = onReorder, modifier = Modifier.testTag("home.reorder.${order.id}")) {
            Text(L.orders.reorder)
        }
    }
}

@Composable
internal fun RecentOrdersEmptyContent(state: HomeState) {
    // While a refresh runs, an empty list reads as loading rather than as no orders.
    Text(
        if (state.isRefreshing) L.orders.loading else L.home.noOrdersYet,
        modifier = Modifier.testTag("home.ordersEmpty"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A full-width tappable row: leading icon and title. */
@Composable
internal fun HomeActionRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The when covers every status, so a new enum value fails to compile until it gets a label. QUEUED
 * and SENDING share one label.
 */
private val OrderStatusUi.label: String
    get() = when (this) {
        OrderStatusUi.DRAFT -> L.orders.statusDraft
        OrderStatusUi.QUEUED, OrderStatusUi.SENDING -> L.orders.statusQueued
        OrderStatusUi.SENT -> L.order.statusSent
        OrderStatusUi.FAILED -> L.orders.statusFailed
        OrderStatusUi.CONFIRMED -> L.orders.statusConfirmed
    }
