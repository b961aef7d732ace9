package it.ncloud.b2b

import androidx.compose.runtime.MutableState
import com.stripe.android.paymentsheet.PaymentSheetResult

/**
 * What the payment sheet returned. Completed: the model settles the invoice (a card payment at
 * once; ACH clears later, so it is not marked settled) and the done text shows. Failed: the
 * generic failure shows. Canceled: the pay button is enabled again.
 */
internal fun handlePaymentSheetResult(
    model: AppModel,
    invoiceSeq: Int,
    method: PaymentMethodChoice,
    working: MutableState<Boolean>,
    doneText: MutableState<String?>,
    result: PaymentSheetResult,
) {
    working.value = false
    when (result) {
        is PaymentSheetResult.Completed -> {
            val settles = method != PaymentMethodChoice.ACH
            doneText.value = if (settles) L.payment.settled else L.payment.achNotice
            model.finishCardPayment(true, invoiceSeq, settlesImmediately = settles)
        }
        is PaymentSheetResult.Failed -> model.reportPaymentFailure()
        is PaymentSheetResult.Canceled -> Unit
    }
}
