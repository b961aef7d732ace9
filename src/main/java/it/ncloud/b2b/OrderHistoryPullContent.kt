/*
 * Renders the order history inside a pull-to-refresh box from one OrderHistoryState snapshot,
 * forwarding the open, reorder and invoice callbacks and the item image slot down to the rows and
 * sections. With no orders it shows only an empty message. Otherwise one lazy column stacks
 * optional notices, a due-invoice summary, a count label and a card holding every order.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/** Content of the pull-to-refresh box in [OrderHistoryScreen]. */
internal class OrderHistoryPullContent(
    private val state: OrderHistoryState,
    private val submitOutcome: @Composable (() -> Unit)?,
    private val onOpenInvoices: () -> Unit,
    private val onOpenOrder: (OrderUi) -> Unit,
    private val onReorder: (OrderUi) -> Unit,
    private val itemImage: @Composable (Int, Dp) -> Unit,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // On an empty list, the submit outcome, the failed-check banner and the due invoices are
        // all skipped, and the early return keeps the full list from being built.
        if (state.orders.isEmpty()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
            ) {
                item { EmptyOrdersMessage() }
            }
            return
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The outcome item is added only when a composable was supplied.
            submitOutcome?.let { outcome -> item { OrderHistorySubmitOutcome(outcome) } }
            if (state.orderCheckFailed) {
                item { OrderCheckFailedBanner() }
            }
            if (state.dueInvoiceRows.isNotEmpty()) {
                // Summing from BigDecimal.ZERO keeps the total exact: rows of 10.50 and 4.25 give
                // 14.75.
                val dueTotal = state.dueInvoiceRows.fold(BigDecimal.ZERO) { acc, row -> acc + row.total }
                val dueTotalText = dueTotal.currencyText
                item {
                    OrderHistoryDueInvoices(onOpenInvoices, state, dueTotalText)
                }
            }
            item { SectionLabel(L.orders.count(state.orders.size)) }
            item {
                SectionCard {
                    // All orders share one lazy item, so they compose together; n orders get n-1
                    // dividers, since none precedes the first.
                    state.orders.forEachIndexed { index, order ->
                        if (index > 0) RowDivider()
                        OrderRow(
                            order = order,
                            onClick = { onOpenOrder(order) },
                            onReorder = { onReorder(order) },
                            itemImage = itemImage,
                        )
                    }
                }
            }
        }
    }
}
