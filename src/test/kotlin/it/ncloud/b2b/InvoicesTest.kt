package it.ncloud.b2b

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.LocalDate
import org.junit.Test

/** The invoices screen splits due and past invoices; a settled one opens its order, not a payment. */
// The server picks invoices by their order's date: S9001 (@-40) for INV-7001, S9002 (@-75) for INV-7002.
class InvoicesTest : AppTest() {
    @Test fun dueAndPastInvoices() {
        signIn("buyer1", "harbor1")
        tag("tab.orders").performClick()
        period(LocalDate.now().minusDays(40).year)
        tag("orders.invoices").performClick()
        waitTag("invoice.pay.INV-7001")
        waitText(L.invoices.dueNow)
        tag("invoices.back").performClick()

        period(LocalDate.now().minusDays(75).year)
        tag("orders.invoices").performClick()
        waitTag("invoice.pay.INV-7002")
        waitText(L.invoices.past)
        waitText(L.payment.settled)
        tag("invoice.pay.INV-7002").performClick()
        compose.waitUntil(30_000) {
            runCatching { tag("orderDetail.list").performScrollToNode(hasTestTag("orderDetail.serverLine.0")) }.isSuccess
        }
        waitText("TOTE300-NA")
    }
}
