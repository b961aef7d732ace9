/*
 * Wraps InvoiceSummary for an invoice number and amount as content that a lazy list can take as
 * one item.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.math.BigDecimal

internal fun cardPaymentScreenInvoiceSummaryItem(
    invoiceNo: String,
    amount: BigDecimal,
): @Composable LazyItemScope.() -> Unit = {
    InvoiceSummary(invoiceNo, amount)
}
