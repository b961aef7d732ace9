package it.ncloud.b2b

import android.content.Context
import androidx.compose.runtime.MutableState
import com.stripe.android.paymentsheet.PaymentSheet
import it.ncloud.b2b.core.InvoicePaymentAPI

/**
 * Called after the pay button has set working to true. This function clears working only when no
 * intent comes back; once the sheet is shown, working stays true.
 */
internal suspend fun startCardPayment(
    model: AppModel,
    invoiceSeq: Int,
    method: PaymentMethodChoice,
    sheet: PaymentSheet,
    context: Context,
    working: MutableState<Boolean>,
) {
    val ready: InvoicePaymentAPI.Ready? = model.startCardPayment(invoiceSeq, method)
    if (ready == null) {
        // No payment intent was prepared: re-enable the pay button.
        working.value = false
    } else {
        // A blank company name falls back to a generic merchant label on the sheet.
        sheet.presentWithPaymentIntent(
            ready.clientSecret,
            stripeConfiguration(
                context,
                ready,
                model.companyName.ifEmpty { "B2B Portal" },
                method == PaymentMethodChoice.ACH,
            ),
        )
    }
}
