package it.ncloud.b2b

import it.ncloud.b2b.core.InvoiceOrdering
import it.ncloud.b2b.core.InvoicePayability
import java.math.BigDecimal

/**
 * Riga di visualizzazione unificata: una riga rappresenta sia un **ordine** sia una **fattura**
 * dello stesso record.
 */
data class OrderUi(
    val orderID: String?, // null per le righe locali (vedi [id])
    val serverOrderSeq: Int? = null, // server order id
    val localSeq: Int? = null, // id dell'ordine locale
    val status: OrderStatusUi,
    val orderDateStr: String = "",
    val poNumber: String = "",
    val lineCount: Int = 0,
    val totalQty: BigDecimal = BigDecimal.ZERO,
    val total: BigDecimal = BigDecimal.ZERO,
    val confirmedOnServer: Boolean = false,
    val hasLocalDetail: Boolean = false,
    /** Il record risulta fatturato. */
    val isInvoiced: Boolean = false,
    /** Numero fattura. Vuoto se non ancora fatturato. */
    val invoiceNo: String = "",
    /** Data fattura, visualizzata così com'è. Vuoto se non disponibile. */
    val invoiceDateStr: String = "",
    /** Numero seq della fattura sul server. */
    val invoiceSeq: Int = 0,
    /** Possibilità di pagamento della fattura. */
    val payability: InvoicePayability = InvoicePayability.PAYABLE,
    val thumbs: List<Int> = emptyList(),
) {
    /**
     * Stable row key: orderID when present, else "local-" plus localSeq, falling back to
     * serverOrderSeq. For example, localSeq 7 gives "local-7", and a row with both sequences null
     * gets "local-0".
     */
    val id: String get() = orderID ?: "local-${localSeq ?: serverOrderSeq ?: 0}"

    /** Chiave di ordinamento delle fatture (vedi [InvoiceOrdering]). */
    val invoiceSortKey: InvoiceOrdering.Key
        get() = InvoiceOrdering.Key(payability, invoiceDateStr, orderDateStr, invoiceSeq)

}
