package it.ncloud.b2b

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.stripe.android.paymentsheet.PaymentSheetResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Paying a due invoice by card presents Stripe's sheet; only its completed result settles the invoice. */
class CardPaymentTest : AppTest() {
    @Test fun payInvoiceByCard() {
        signIn()
        // Opened again on its stored data, the app still offers card (pay() waits for it).
        restart()
        openInvoices()

        // The sheet delivers nothing (Stripe can't be reached): leaving the entry, the invoice is still due.
        pay()
        tag("payment.back").performClick()
        tag("payment.back").performClick()
        waitTag("invoice.pay.INV-7003")
        assertTrue(compose.onAllNodesWithText(L.payment.settled).fetchSemanticsNodes().isEmpty())

        // The test alone delivers a completed result: the entry closes and the invoice is settled.
        val started = pay()
        val result = Class.forName("com.stripe.android.paymentsheet.PaymentSheetContractV2\$Result")
            .getConstructor(PaymentSheetResult::class.java).newInstance(PaymentSheetResult.Completed) as Parcelable
        shadowOf(compose.activity).receiveResult(started, Activity.RESULT_OK,
            Intent().putExtra("com.stripe.android.paymentsheet.PaymentSheetContract.extra_result", result))
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("payment.list").fetchSemanticsNodes().isEmpty() }
        tag("tab.orders").performClick()
        if (compose.onAllNodesWithTag("invoices.list").fetchSemanticsNodes().isEmpty()) tag("orders.invoices").performClick()
        waitTag("invoice.pay.INV-7003")
        waitText(L.payment.settled)
    }

    /** Opens INV-7003's entry, chooses card and pays; returns the intent that starts Stripe's sheet. */
    private fun pay(): Intent {
        tag("invoice.pay.INV-7003").performClick()
        waitTag("payment.method.card")
        tag("payment.method.card").performClick()
        tag("payment.pay").performClick()
        compose.waitUntil(30_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("com.stripe.android.paymentsheet.PaymentSheetActivity", intent.component?.className)
        return intent
    }
}
