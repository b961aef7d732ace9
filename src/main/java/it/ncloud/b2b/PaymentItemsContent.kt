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
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val scope: CoroutineScope,
    val invoiceSeq: Int,
    val callback: Function2<*, *, *>,
    val thirdState: MutableState<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        addPaymentItems(model, invoiceNo, amount, firstState, secondState, scope, invoiceSeq, callback, thirdState, listScope)
    }
}
