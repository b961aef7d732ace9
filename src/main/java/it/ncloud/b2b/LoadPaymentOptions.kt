package it.ncloud.b2b

import it.ncloud.b2b.core.PaymentMethodsAPI
import java.net.URI

/**
 * Pulls the gateway's published payment methods and narrows the checkout picker to what the
 * gateway supports. A null fetch leaves the current payment options untouched.
 */
internal suspend fun AppModel.loadPaymentOptions(baseURL: URI) {
    val methods = PaymentMethodsAPI(baseURL, directoryAPIKey).fetch() ?: return
    // Only the supported list is passed on; other fetched fields go unused here.
    paymentOptions = methods.supported
}
