package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.math.BigDecimal

/**
 * List row that shows one invoice's number and amount through InvoiceSummary: the invoice summary
 * card at the top of the Tap to Pay screen.
 */
internal class InvoiceSummaryItem(
    private val invoiceNo: String,
    private val amount: BigDecimal,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        InvoiceSummary(invoiceNo, amount)
    }

    @Composable
    fun LazyItemScope.Content() {
        InvoiceSummary(invoiceNo, amount)
    }
}
