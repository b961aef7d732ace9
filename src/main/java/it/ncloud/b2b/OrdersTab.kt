/*
 * Shows the orders tab: order history, an invoice list, order detail and payment entry, plus a
 * reorder prompt. OrdersTab keeps three saveable selections and shows one view from them, checked
 * in a fixed order: payment, then invoices, then detail, then history. Every selection is a record
 * key, resolved through a map of the model's order history. OrderDetail loads its lines once per
 * record key, either from local storage or from the server. The mapping helpers at the end turn
 * core records and statuses into UI models.
 */
package it.ncloud.b2b

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.InvoicePayability
import it.ncloud.b2b.core.OrderDetailLine
import it.ncloud.b2b.core.OrderStatus
import java.math.BigDecimal
import kotlinx.coroutines.launch

@Composable
fun OrdersTab(model: AppModel, onClose: () -> Unit = {}, onSelect: (OrderUi) -> Unit = {}) {
    // Selections are record keys kept through configuration changes; a null key means nothing is
    // selected at that level.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedInvoiceId by rememberSaveable { mutableStateOf<String?>(null) }
    var showInvoices by rememberSaveable { mutableStateOf(false) }
    val orderHistory = model.orderHistory
    // The index is rebuilt only when the history list instance changes; with duplicate keys,
    // associateBy keeps the last record.
    val historyById = remember(orderHistory) { orderHistory.associateBy { it.key } }
    // Keyed on Unit, so history loads once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.loadOrderHistory()
    }
    val state = OrderHistoryState(
        period = model.historyPeriod,
        periods = historyPeriods(model.today, model.historyPeriod),
        orders = orderHistory.map { it.toUi() },
        isLoading = model.isLoadingOrders,
        orderCheckFailed = model.orderCheckFailed,
    )
    // A selected key that is no longer in history resolves to null, so the view falls through to
    // the next branch.
    val detailSource = selectedId?.let { historyById[it] }
    val paymentSource = selectedInvoiceId?.let { historyById[it] }
    var paymentAmount by rememberSaveable { mutableStateOf("0") }
    // An amount that can't be parsed counts as zero.
    val enteredAmount = runCatching { BigDecimal(paymentAmount) }.getOrDefault(BigDecimal.ZERO)
    // Only payable invoices open the payment entry; payability is evaluated locally.
    val paymentEligible = remember(selectedInvoiceId, paymentSource?.payability) {
        // True when nothing is selected, but the branch below still requires a non-null source, so
        // this value only gates real selections.
        paymentSource == null || paymentSource.payability == InvoicePayability.PAYABLE
    }
    // An invoice with a non-positive invoiceSeq, or one that is not payable, does not open
    // payment; selectedInvoiceId stays set and the lower branches show instead.
    if (paymentSource != null && paymentSource.invoiceSeq > 0 && paymentEligible) {
        BackHandler { selectedInvoiceId = null }
        PaymentEntry(model, paymentSource.invoiceSeq, paymentSource.invoiceNo, enteredAmount) { selectedInvoiceId = null }
    } else if (showInvoices) {
        BackHandler { showInvoices = false }
        InvoicesScreen(
            state = state,
            onBack = { showInvoices = false },
            onPay = { invoice ->
                paymentAmount = invoice.total.toPlainString()
                selectedInvoiceId = invoice.id
            },
        ) { invoice ->
            showInvoices = false
            // Picking an invoice closes the list and opens that order's detail, because invoice
            // ids are record keys.
            selectedId = invoice.id
        }
    } else if (detailSource != null) {
        BackHandler { selectedId = null }
        // Reorder passes the detail record, converted to OrderUi, to the caller's onSelect.
        OrderDetail(model, detailSource, { selectedId = null }, { onSelect(detailSource.toUi()) }) { amount ->
            paymentAmount = amount.toPlainString()
            // Paying from detail prefills the amount given by the detail screen, for example 12.50
            // becomes "12.50" through toPlainString, with no exponent notation.
            selectedInvoiceId = detailSource.key
        }
    } else {
        OrderHistoryScreen(
            state = state,
            onPeriod = { model.historyPeriod = it },
            onRetry = { model.loadOrderHistory() },
            onClose = onClose,
            onInvoices = { showInvoices = true },
            onOpen = { selectedId = it.id },
            onReorder = onSelect,
            outcome = model.lastSubmit?.let { outcome -> @Composable { SubmitOutcomeView(outcome) } },
        ) { itemSeq, size -> OrderItemImage(itemSeq, size) }
    }
}

@Composable
fun ReorderHost(model: AppModel, state: ReorderState, onState: (ReorderState) -> Unit) {
    val scope = rememberCoroutineScope()
    val historyById = remember(model.orderHistory) { model.orderHistory.associateBy { it.key } }
    ReorderPrompt(
        state = state,
        onConfirm = { ui ->
            val record = historyById[ui.id]
            if (record == null) {
                // The order is no longer in local history: reset the prompt.
                onState(ReorderState())
            } else {
                // The working state is set before launching so the prompt shows progress at once;
                // the coroutine is cancelled if this host leaves composition before reorder
                // returns.
                onState(ReorderState(working = true))
                scope.launch {
                    val result = model.reorder(record)
                    onState(ReorderState(result = result))
                }
            }
        },
        onDrop = {
            onState(ReorderState())
        },
        onOpenCatalog = { openCatalog ->
            onState(ReorderState())
            if (openCatalog) {
                // The catalog tab opens only when asked; the prompt is reset either way.
                model.tab = RootTab.CATALOG
            }
        },
    )
}

@Composable
private fun OrderDetail(
    model: AppModel,
    record: OrderRecordUi,
    onBack: () -> Unit,
    onReorder: () -> Unit,
    onPay: (BigDecimal) -> Unit,
) {
    val recordKey = record.key
    // Both line lists are keyed on the record key, so switching to another record drops the
    // previous record's lines.
    var localLines by remember(recordKey) { mutableStateOf<List<OrderLineUi>>(emptyList()) }
    var serverLines by remember(recordKey) { mutableStateOf<List<ServerLineUi>>(emptyList()) }
    // Orders without local detail are fetched from the server, so they start out loading.
    var isLoading by remember(recordKey) { mutableStateOf(!record.hasLocalDetail) }
    LaunchedEffect(recordKey) {
        if (!record.hasLocalDetail) {
            isLoading = true
            // Server lines are fetched for every record without local detail; loading stays true
            // until identification finishes.
            val raw = model.serverLines(record)
            // Match each server line to a catalog item; lines without a match show as Unknown.
            val identified = model.identifyLines(raw)
            // Identification results are matched by index; if the list is shorter, the extra lines
            // show as Unknown. A line counts as identified by the server when it has a positive
            // itemSeq or a non-empty itemID.
            serverLines = raw.mapIndexed { index, line ->
                ServerLineUi(
                    line.qty, line.price, line.amount, line.itemSeq > 0 || line.itemID.isNotEmpty(),
                    identified.getOrElse(index) { ServerLineItem.Unknown },
                )
            }
            isLoading = false
        } else {
            localLines = model.orderLines(record).map { it.toUi() }
            isLoading = false
        }
    }
    OrderDetailScreen(
        state = OrderDetailState(record.toUi(), localLines, serverLines, isLoading),
        onBack = onBack, onReorder = onReorder, onPay = onPay,
    ) { itemSeq, size -> OrderItemImage(itemSeq, size) }
}

/**
 * History and detail lists share this thumbnail style with 6 dp corners.
 */
@Composable
private fun OrderItemImage(itemSeq: Int, size: Dp) = ItemImage(
    itemSeq = itemSeq,
    size = size,
    cornerRadius = 6.dp,
)

/**
 * Copies fields one to one, except the status, which is mapped, and the thumbnails, which are
 * capped at the first four.
 */
fun OrderRecordUi.toUi() = OrderUi(
    orderID = orderID,
    serverOrderSeq = serverOrderSeq,
    localSeq = localSeq,
    status = statusUi(status),
    orderDateStr = orderDateStr,
    poNumber = poNumber,
    lineCount = lineCount,
    totalQty = totalQty,
    total = total,
    confirmedOnServer = confirmedOnServer,
    hasLocalDetail = hasLocalDetail,
    isInvoiced = isInvoiced,
    invoiceNo = invoiceNo,
    invoiceDateStr = invoiceDateStr,
    invoiceSeq = invoiceSeq,
    payability = payability,
    thumbs = thumbs.take(4),
)

private fun it.ncloud.b2b.core.OrderDetailLine.toUi() = OrderLineUi(
    lineNo = lineNo,
    itemSeq = itemSeq,
    itemID = itemID,
    itemName = itemName,
    qty = qty,
    unitPrice = unitPrice,
    amount = amount,
    eventSeq = eventSeq,
)

/**
 * The when is exhaustive with no else, so a new OrderStatus value stops compilation until it is
 * mapped here.
 */
private fun statusUi(status: OrderStatus) = when (status) {
    OrderStatus.DRAFT -> OrderStatusUi.DRAFT
    OrderStatus.QUEUED -> OrderStatusUi.QUEUED
    OrderStatus.SENDING -> OrderStatusUi.SENDING
    OrderStatus.SENT -> OrderStatusUi.SENT
    OrderStatus.FAILED -> OrderStatusUi.FAILED
    OrderStatus.CONFIRMED -> OrderStatusUi.CONFIRMED
}

// The current year and the two before it, with the selected period first if it isn't among them.
private fun historyPeriods(today: String, current: String): List<String> {
    // Only the first four characters of today are read; if they are not numeric the list is empty,
    // and it holds only current, or nothing when current is empty. With a year N it gives N, N-1,
    // N-2 as strings, and a current of N-5 is put first, giving four entries.
    val year = today.take(4).toIntOrNull()
    val years = if (year == null) emptyList() else listOf(year, year - 1, year - 2).map { it.toString() }
    return if (current.isNotEmpty() && current !in years) listOf(current) + years else years
}
