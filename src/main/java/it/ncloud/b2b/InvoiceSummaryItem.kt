package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.math.BigDecimal

/**
 * List row that shows one invoice's number and amount through InvoiceSummary.
 */
internal class InvoiceSummaryItem(
    private val invoiceNo: String,
    private val amount: BigDecimal,
) {
    @Composable
    fun LazyItemScope.Content() {
        InvoiceSummary(invoiceNo, amount)
    }
}
