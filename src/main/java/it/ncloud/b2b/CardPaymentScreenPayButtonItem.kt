/*
 * Builds the lazy-list item that holds a full-width pay button above a footer naming Stripe. A
 * click starts the card payment in a coroutine on the given scope. The two MutableState values are
 * shared with the caller: working marks a payment in flight, and doneText holds a completion
 * message.
 */
package it.ncloud.b2b

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.stripe.android.paymentsheet.PaymentSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun cardPaymentScreenPayButtonItem(
    scope: CoroutineScope,
    model: AppModel,
    invoiceSeq: Int,
    method: PaymentMethodChoice,
    sheet: PaymentSheet,
    context: Context,
    working: MutableState<Boolean>,
    doneText: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(
            onClick = { payButtonClick(scope, working, doneText, model, invoiceSeq, method, sheet, context) },
            modifier = Modifier.fillMaxWidth().testTag("payment.pay"),
            enabled = !working.value && doneText.value == null,
        ) {
            Text(L.payment.payInvoice)
        }
        PaymentSectionFooter("Stripe")
    }
}

private fun payButtonClick(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    doneText: MutableState<String?>,
    model: AppModel,
    invoiceSeq: Int,
    method: PaymentMethodChoice,
    sheet: PaymentSheet,
    context: Context,
) {
    // Setting working before the launch blocks a second start from repeated clicks.
    // startCardPayment resets working to false only when no payment intent comes back.
    if (!working.value) {
        working.value = true
        // A previous completion message is cleared so it does not linger while the new attempt
        // runs.
        doneText.value = null
        scope.launch {
            startCardPayment(model, invoiceSeq, method, sheet, context, working)
        }
    }
}
