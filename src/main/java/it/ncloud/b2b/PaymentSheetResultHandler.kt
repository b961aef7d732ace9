/*
 * Adapts Stripe's PaymentSheet result callback. Each result is forwarded to
 * handlePaymentSheetResult, together with the stored model, invoice sequence and method and the
 * shared working and doneText states.
 */
package it.ncloud.b2b

import androidx.compose.runtime.MutableState
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback

class PaymentSheetResultHandler(
    val model: AppModel,
    val invoiceSeq: Int,
    val method: PaymentMethodChoice,
    val working: MutableState<Boolean>,
    val doneText: MutableState<String?>,
) : PaymentSheetResultCallback {
    override fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult) {
        handlePaymentSheetResult(model, invoiceSeq, method, working, doneText, paymentSheetResult)
    }
}
