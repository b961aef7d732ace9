package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.math.BigDecimal

/**
 * Invoice summary card at the top of the Tap to Pay screen.
 */
internal class InvoiceSummaryItem(
    private val invoiceNo: String,
    private val amount: BigDecimal,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Implementing the function type lets an instance be passed directly as a lazy list item body.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        InvoiceSummary(invoiceNo, amount)
    }
}
