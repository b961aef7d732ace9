package it.ncloud.b2b

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.ncloud.b2b.core.InvoicePayability
import java.math.BigDecimal

/**
 * The payment area, branching on payability. A payable invoice gets a full-width pay button for
 * [OrderDetailState.payableAmount], enabled only while [OrderDetailState.canPay], with a footer
 * note when it is disabled. A settled invoice gets a read-only row; an order that is not in the
 * ledger gets a footer instead.
 */
@Composable
internal fun LazyItemScope.OrderDetailPaymentItem(
    order: OrderUi,
    state: OrderDetailState,
    onPay: (BigDecimal) -> Unit,
) {
    // Each payability value has its own branch, so adding a value means adding a branch here.
    when (order.payability) {
        InvoicePayability.SETTLED ->
            ReadOnlyRow(L.payment.payInvoice, L.payment.settled)
        InvoicePayability.NOT_IN_LEDGER ->
            SectionFooter(L.payment.notPayableHere)
        InvoicePayability.PAYABLE -> {
            // The amount is read from state on click and passed unchanged to onPay.
            Button(
                onClick = { onPay(state.payableAmount) },
                modifier = Modifier.fillMaxWidth().testTag("orders.pay"),
                enabled = state.canPay,
            ) { Text(text = L.payment.payInvoice) }
            // This footer shows exactly when the button above is disabled.
            if (!state.canPay) {
                // Shown while paying is disabled.
                SectionFooter(L.orders.invoiceIssued)
            }
        }
    }
}
