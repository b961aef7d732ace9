package it.ncloud.b2b

import it.ncloud.b2b.core.InvoicePayability
import it.ncloud.b2b.core.OrderStatus
import java.math.BigDecimal

/**
 * Rappresentazione UI di un ordine nelle liste.
 *
 * `serverOrderSeq` e `localSeq` possono essere null.
 */
data class OrderRecordUi(
    val orderID: String?,
    val serverOrderSeq: Int?,
    val localSeq: Int?,
    val status: OrderStatus,
    val orderDateStr: String,
    val poNumber: String = "",
    /** Numero di righe. */
    val lineCount: Int = 0,
    /** Quantità totale ordinata. */
    val totalQty: BigDecimal = BigDecimal.ZERO,
    val total: BigDecimal = BigDecimal.ZERO,
    val confirmedOnServer: Boolean = false,
    /** Esiste un dettaglio locale. */
    val hasLocalDetail: Boolean = false,
    /** Esiste una fattura per questo ordine. */
    val isInvoiced: Boolean = false,
    val invoiceNo: String = "",
    val invoiceDateStr: String = "",
    val invoiceSeq: Int = 0,
    /** Classe di pagamento conservata separatamente dalla data scadenza. */
    val payability: InvoicePayability = InvoicePayability.PAYABLE,
    /** Miniature immagine delle righe. */
    val thumbs: List<Int> = emptyList()
) {
    /** Chiave stabile: orderID se noto, altrimenti localSeq, poi serverOrderSeq. */
    val key: String get() = orderID ?: "local-${localSeq ?: serverOrderSeq ?: 0}"
}
