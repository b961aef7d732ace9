package it.ncloud.b2b

import it.ncloud.b2b.core.InvoiceOrdering

/** State of the order history list: the selected period, the available periods and the orders shown. */
data class OrderHistoryState(
    val period: String,
    val periods: List<String>,
    val orders: List<OrderUi>,
    val isLoading: Boolean = false,
    val orderCheckFailed: Boolean = false,
) {
    /** Invoiced orders with an invoice sequence, ordered by [InvoiceOrdering.comparator] on their invoice sort key. */
    val invoiceRows: List<OrderUi>
        get() = orders.filter { it.isInvoiced && it.invoiceSeq > 0 }.sortedWith(
            compareBy(InvoiceOrdering.comparator()) { it.invoiceSortKey },
        )

    /** The [invoiceRows] whose payability [InvoiceOrdering.isDue] accepts. */
    val dueInvoiceRows: List<OrderUi>
        get() = invoiceRows.filter { InvoiceOrdering.isDue(it.payability) }
}
