/*
 * Bundles the invoice number, amount, tap-to-pay probe and waiting states, the engine and a
 * String-to-Boolean activity result launcher into an object usable as a LazyListScope builder.
 * Invoking it forwards them all, along with the list scope, to addPaymentSummaryItems.
 */
package it.ncloud.b2b

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import it.ncloud.b2b.tap.TapToPayEngine
import it.ncloud.b2b.tap.TapToPayProbe
import java.math.BigDecimal

class PaymentSummaryItemsContent(
    val invoiceNo: String,
    val amount: BigDecimal,
    val probeState: MutableState<TapToPayProbe>,
    val waitingState: MutableState<Boolean>,
    val engine: TapToPayEngine,
    val launcher: ManagedActivityResultLauncher<String, Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        addPaymentSummaryItems(invoiceNo, amount, probeState, waitingState, engine, launcher, listScope)
    }
}
