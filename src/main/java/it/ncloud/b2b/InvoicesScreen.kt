/*
 * Shows an OrderHistoryState's invoices as one scrolling list with a due section and a past
 * section. InvoicesScreen takes the due rows straight from the state. It builds the past rows by
 * dropping every invoiceRows entry whose payability InvoiceOrdering.isDue accepts. Due cards hand
 * their row to onPay and past cards to onOpen. InvoiceCard draws each row as a clickable or plain
 * card, and getFormattedYMD turns a compact date into a dashed one for its caption.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.ncloud.b2b.core.InvoiceOrdering
import it.ncloud.b2b.core.InvoicePayability

/**
 * Invoices view.
 *
 * - **Due now** — the state's due invoices; tapping a card calls [onPay].
 * - **Past invoices** — every other invoice (`SETTLED` or `NOT_IN_LEDGER`); tapping a card
 *   calls [onOpen].
 *
 * Consumes the same [OrderHistoryState] the Orders screen does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicesScreen(
    state: OrderHistoryState,
    onBack: () -> Unit,
    onPay: (OrderUi) -> Unit,
    onOpen: (OrderUi) -> Unit,
) {
    val due = state.dueInvoiceRows
    // Past rows are refiltered from invoiceRows on each recomposition, so they follow the current
    // state without a cached copy.
    val past = state.invoiceRows.filterNot { InvoiceOrdering.isDue(it.payability) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L.invoices.title) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("invoices.back")) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { pad ->
        if (state.invoiceRows.isEmpty()) {
            // Plain top-left text rather than a centered empty state.
            Column(Modifier.fillMaxSize().padding(pad).padding(24.dp)) {
                // This branch depends only on invoiceRows being empty; dueInvoiceRows is not
                // consulted in choosing it.
                Text(L.invoices.none, style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad).testTag("invoices.list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The due header is emitted unconditionally, so the section stays visible with
                // nothing due, and the allPaid caption then fills it.
                item { SectionHeader(L.invoices.dueNow) }
                if (due.isEmpty()) {
                    item { Caption(L.invoices.allPaid) }
                } else {
                    // Item keys are row ids, and LazyColumn needs them unique across the whole
                    // list. So a row must not appear in both due and past, and ids must not repeat
                    // within either.
                    items(due, key = { it.id }) { row ->
                        InvoiceCard(row, onClick = { onPay(row) })
                    }
                }
                // The past header appears only when at least one past row exists; an empty past
                // section shows no header and no caption.
                if (past.isNotEmpty()) {
                    item { SectionHeader(L.invoices.past) }
                    items(past, key = { it.id }) { row ->
                        InvoiceCard(row, onClick = { onOpen(row) })
                    }
                }
            }
        }
    }
}

@Composable
private fun InvoiceCard(order: OrderUi, onClick: (() -> Unit)?) {
    // Card body shared by the clickable and the plain card.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // weight(1f) gives the title all the width left after the total, so a long invoice
            // number is cut with an ellipsis instead of pushing the amount off the card.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    // The invoice number, or a generic label when there is none.
                    if (order.invoiceNo.isEmpty()) L.orders.invoiceIssued else "INV ${order.invoiceNo}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A total whose signum is zero is hidden, so a zero-value invoice shows no amount,
                // while positive and negative totals are both printed.
                if (order.total.signum() != 0) {
                    Text(order.total.currencyText, style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(4.dp))
            // The date caption uses the invoice date, falls back to the order date, and is skipped
            // when both are empty. A value like "12345678" shows as "1234-56-78", and any other
            // format passes through unchanged.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                (order.invoiceDateStr.ifEmpty { order.orderDateStr }).takeIf { it.isNotEmpty() }
                    ?.let { Caption(it.getFormattedYMD()) }
                // A null orderID simply omits its caption.
                order.orderID?.let { Caption(it) }
                // The weighted spacer pushes the status label to the trailing edge however many
                // captions come before it.
                Spacer(Modifier.weight(1f))
                // PAYABLE rows show no status label.
                when (order.payability) {
                    InvoicePayability.SETTLED -> StatusLabel(
                        Icons.Filled.CheckCircle, L.payment.settled, getPositiveColor()
                    )
                    InvoicePayability.NOT_IN_LEDGER -> StatusLabel(
                        Icons.Filled.Warning, L.payment.notPayableShort,
                        MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The empty branch keeps the when exhaustive over InvoicePayability, so adding
                    // a value forces a choice here at compile time.
                    InvoicePayability.PAYABLE -> {}
                }
            }
        }
    }
    // Clickable and plain cards get different test tag prefixes, pay versus row, each followed by
    // the invoice number, so UI tests can find either kind.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().testTag("invoice.pay.${order.invoiceNo}"),
            content = { content() }
        )
    } else {
        // No click action: a plain, non-clickable card.
        Card(
            modifier = Modifier.fillMaxWidth().testTag("invoice.row.${order.invoiceNo}"),
            content = { content() }
        )
    }
}

/** The colour of a settled or otherwise good state. */
@Composable
internal fun getPositiveColor(): Color = successColor

/** A yyyyMMdd date as yyyy-MM-dd; anything else is returned unchanged. */
internal fun String.getFormattedYMD(): String =
    if (length == 8 && all(Char::isDigit)) "${take(4)}-${substring(4, 6)}-${takeLast(2)}" else this
