package it.ncloud.b2b

import android.content.Context
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import it.ncloud.b2b.core.InvoicePaymentAPI

/**
 * Sets Stripe up with the publishable key the company API returned for this intent, and builds the
 * sheet's configuration: the merchant name, the Stripe customer when the server sent one, and
 * delayed methods (ACH) when [allowsDelayed].
 */
internal fun stripeConfiguration(
    context: Context,
    ready: InvoicePaymentAPI.Ready,
    merchantName: String,
    allowsDelayed: Boolean,
): PaymentSheet.Configuration {
    PaymentConfiguration.init(context, ready.publishableKey)
    val builder = PaymentSheet.Configuration.Builder(merchantName)
        .allowsDelayedPaymentMethods(allowsDelayed)
    if (ready.stripeCustomerId.isNotEmpty() && ready.ephemeralKey.isNotEmpty()) {
        builder.customer(PaymentSheet.CustomerConfiguration(ready.stripeCustomerId, ready.ephemeralKey))
    }
    return builder.build()
}
