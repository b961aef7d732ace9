/*
 * Packs the model, invoice data, front and back image states, sending flag, coroutine scope and
 * callback into an object that can be used wherever a LazyListScope builder function is expected.
 * Invoking it forwards every field, together with the list scope, to addPaymentItems.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

class PaymentItemsContent(
    val model: AppModel,
    val invoiceNo: String,
    val amount: BigDecimal,
    val frontState: MutableState<ByteArray?>,
    val backState: MutableState<ByteArray?>,
    val scope: CoroutineScope,
    val invoiceSeq: Int,
    val callback: (ByteArray, ByteArray) -> Unit,
    val sendingState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        addPaymentItems(model, invoiceNo, amount, frontState, backState, scope, invoiceSeq, callback, sendingState, listScope)
    }
}
