package it.ncloud.b2b

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.InvoicePayability
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderDetailLine
import it.ncloud.b2b.core.OrderHistoryAPI
import it.ncloud.b2b.core.OrderStatus
import it.ncloud.b2b.core.OrderSummary
import it.ncloud.b2b.core.PaymentsAPI
import it.ncloud.b2b.core.orderLines as storeOrderLines
import it.ncloud.b2b.core.orders
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AppModel(application: Application) : AndroidViewModel(application) {
    companion object

    private var repo: CatalogRepository? = null

    private var store: LocalStore? = null
    private val settledThisRun = mutableSetOf<Int>()
    private val scanLogState: MutableState<List<ScanEntry>> = mutableStateOf(emptyList())

    // Local orders merged with the server's orders and invoices; if the server can't be
    // reached the local list is returned and the order check is flagged as failed.
    internal fun buildHistory(localStore: LocalStore): List<OrderRecordUi> {
        val byOrderId = mutableMapOf<String, OrderRecordUi>()
        // A failed local read gives an empty list. Orders without an orderID are never indexed, so
        // no server order can merge into them.
        val local = runCatching { localStore.orders(this.companyCode) }.getOrElse { listOf<OrderSummary>() }.map { o ->
            val lines = runCatching { localStore.storeOrderLines(o.seq) }.getOrElse { listOf<OrderDetailLine>() }
            val rec = OrderRecordUi(orderID = o.orderID, localSeq = o.seq, status = o.status, orderDateStr = o.orderDateStr, poNumber = o.poNumber, lineCount = o.lineCount, qty = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.qty }, total = o.total, confirmedOnServer = o.confirmedOnServer, hasLocalDetail = lines.isNotEmpty(), productItemSeqs = lines.map { it.itemSeq }.take(4))
            o.orderID?.let { byOrderId[it] = rec }
            rec
        }.toMutableList()
        // Without a base URL or repository only local orders are returned, and the order-check
        // flag is left as it was.
        val base = normalizedBaseURL ?: return local.sortedByDescending { it.orderID }
        val repo = this.repo ?: return local.sortedByDescending { it.orderID }
        try {
            val profile = repo.profile(this.customerSeq)
            val api = OrderHistoryAPI(base, this.companySeq, this.customerSeq, repo.customerID(this.customerSeq), salesmanSeq = profile.salesmanSeq)
            // A failure here reaches the catch before any merge, so the local list is returned
            // unchanged with the check flagged failed.
            var server = runBlocking { api.fetchOrders() }
            // Invoice failure is tolerated; invoicesLoaded=false is passed to
            // InvoicePayability.decide so it can tell "no invoices" from "not loaded".
            val fetchedInvoices = runCatching { runBlocking { api.fetchInvoices() } }.getOrNull()
            val invoicesLoaded = fetchedInvoices != null
            var invoices = fetchedInvoices ?: listOf<OrderHistoryAPI.ServerInvoice>()
            // If two invoices share an orderID, the later one in the list wins.
            val invByOrder = invoices.associateBy { it.orderID }
            val paidSeqs = invoices.map { it.invoiceSeq }.filter { it > 0 }.toSet()
            var payments = runBlocking { runCatching { PaymentsAPI(base, companySeq, customerSeq).paidRows() }.getOrNull() } ?: emptyList()
            // Settled invoices are the union of PaymentGate's stored set, server payment rows and
            // those settled during this run.
            val settled: Set<Int> = PaymentGate.settledInvoiceSeqs(getApplication<Application>(), this.companyCode, this.customerSeq) + PaymentsAPI.settledInvoiceSeqs(payments) + settledThisRun
            for (srv in server) {
                val inv = invByOrder[srv.orderID]
                val idxLocal = byOrderId[srv.orderID]
                if (idxLocal != null) {
                    // The map holds the original record; the list entry is found by index so the
                    // updated copy replaces it.
                    val i = local.indexOfFirst { it.orderID == srv.orderID }
                    if (i >= 0) {
                        // A zero invoice amount is treated as absent, so the local total is kept.
                        local[i] = local[i].copy(serverOrderSeq = srv.orderSeq, total = inv?.amount?.takeUnless { it.signum() == 0 } ?: local[i].total, confirmedOnServer = true, isInvoiced = srv.isInvoiced || inv != null, invoiceNo = inv?.invoiceNo ?: srv.invoiceNo, invoiceSeq = inv?.invoiceSeq ?: srv.invoiceSeq, invoiceDateStr = inv?.invoiceDateStr ?: "")
                    }
                    continue
                }
                val fromInv = inv
                // Server-only orders are shown as SENT, take the invoice date when the order date
                // is empty, and total zero without an invoice.
                local.add(OrderRecordUi(orderID = srv.orderID, serverOrderSeq = srv.orderSeq, status = OrderStatus.SENT, orderDateStr = srv.orderDateStr.ifEmpty { fromInv?.invoiceDateStr ?: "" }, qty = srv.qty, total = fromInv?.amount ?: BigDecimal.ZERO, confirmedOnServer = true, isInvoiced = srv.isInvoiced || inv != null, invoiceNo = inv?.invoiceNo ?: srv.invoiceNo, invoiceSeq = inv?.invoiceSeq ?: srv.invoiceSeq, invoiceDateStr = inv?.invoiceDateStr ?: ""))
            }
            for (i in local.indices) {
                val e = local[i]
                // Payability is decided only for invoiced entries with a positive invoiceSeq;
                // others keep their default.
                if (e.isInvoiced && e.invoiceSeq > 0) {
                    local[i] = e.copy(payability = InvoicePayability.decide(e.invoiceSeq, invoicesLoaded, paidSeqs, settled))
                }
            }
            setOrderCheckFailed(false)
        } catch (e: Exception) {
            setOrderCheckFailed(true)
        }
        // Descending by orderID string; entries with a null orderID sort last.
        return local.sortedByDescending { it.orderID }
    }

    suspend fun orderLines(order: OrderRecordUi): List<OrderDetailLine> {
        val s = this.store ?: return emptyList()
        val seq = order.localSeq ?: return emptyList()
        return withContext(Dispatchers.IO) { s.storeOrderLines(seq) }
    }

    suspend fun serverLines(order: OrderRecordUi): List<OrderHistoryAPI.ServerLine> {
        val base = normalizedBaseURL ?: return emptyList()
        val repo = this.repo ?: return emptyList()
        val serverOrderSeq = order.serverOrderSeq ?: return emptyList()
        return withContext(Dispatchers.IO) {
            val api = OrderHistoryAPI(base, companySeq, customerSeq, repo.customerID(customerSeq), salesmanSeq = repo.profile(customerSeq).salesmanSeq)
            api.fetchLines(serverOrderSeq)
        }
    }

    suspend fun reorder(order: OrderRecordUi): ReorderResultUi {
        val repo = this.repo ?: return ReorderResultUi(added = 0)
        val unmapped = mutableListOf<Pair<Int, BigDecimal>>()
        var added = 0
        // Local lines are preferred when the order has them; otherwise the server's lines are
        // fetched.
        val lines = if (order.hasLocalDetail) {
            orderLines(order).map { it -> it.itemSeq to it.qty }
        } else {
            serverLines(order).map { it -> it.itemSeq to it.qty }
        }
        // Cart additions run on the main thread.
        withContext(Dispatchers.Main) {
            // Lines whose item is no longer in the catalog are reported back instead of added.
            for ((itemSeq, qty) in lines) {
                // A failed catalog lookup counts the line as unmapped, the same as a missing item.
                val item = runCatching { repo.catalog(itemSeq) }.getOrNull()
                if (item == null) {
                    unmapped.add(itemSeq to qty)
                } else {
                    addToCart(item.seq, qty)
                    added++
                }
            }
        }
        return ReorderResultUi(added = added, unmapped = unmapped)
    }

    suspend fun identifyLines(lines: List<OrderHistoryAPI.ServerLine>): List<ServerLineItem> {
        // One result per input line, in the same order, so callers can pair them by index.
        val repo = this.repo ?: return List(lines.size) { ServerLineItem.Unknown }
        return withContext(Dispatchers.IO) {
            lines.map { sl ->
                runCatching { repo.catalog(sl.itemSeq) }.getOrNull()?.let { t ->
                    ServerLineItem.Mapped(ItemLite(seq = t.seq, code = t.code, name = t.name, imageUri = t.imageUri))
                } ?: ServerLineItem.Unknown
            }
        }
    }

    private fun setScanLog(list: List<ScanEntry>) { scanLogState.value = list }
    val scanLog: List<ScanEntry> get() = scanLogState.value
}
