package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Function object used as LazyListScope content. It only passes its captured values, in this
 * order, to addPaymentItems.
 */
class PaymentItemsContent(
    val model: AppModel,
    val invoiceNo: String,
    val amount: BigDecimal,
    val frontState: MutableState<*>,
    val backState: MutableState<*>,
    val scope: CoroutineScope,
    val invoiceSeq: Int,
    val callback: Function2<*, *, *>,
    val sendingState: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        addPaymentItems(model, invoiceNo, amount, frontState, backState, scope, invoiceSeq, callback, sendingState, listScope)
    }
}
