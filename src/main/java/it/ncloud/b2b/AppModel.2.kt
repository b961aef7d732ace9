package it.ncloud.b2b

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.InvoiceOrdering
import it.ncloud.b2b.core.InvoicePayability
import it.ncloud.b2b.core.InvoicePaymentAPI
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.PaymentExit
import it.ncloud.b2b.core.PaymentMethodsAPI
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(application: Application) : AndroidViewModel(application) {

    companion object

    // -------------------------------------------------------------- state

    var companyName: String by mutableStateOf("")
        private set
    var companyRemembered: Boolean by mutableStateOf(false)
        private set

    // Directory API key sent with payment requests.
    val directoryAPIKey: String get() = "YOUR_DIRECTORY_API_KEY"

    var repo: CatalogRepository? = null
        private set
    private var store: LocalStore? = null

    internal val dbPath: String
        get() = getApplication<Application>().getDatabasePath("b2b.sqlite").absolutePath

    /// The base URL text, trimmed and ending in "/"; `null` unless it parses as an absolute URI.
    private val normalizedBaseURL: URI?
        get() = runCatching {
            val trimmed = baseURLText.trim()
            val withSlash = if (!trimmed.endsWith("/")) "$trimmed/" else trimmed
            URI(withSlash).takeIf { it.isAbsolute }
        }.getOrNull()

    fun start() {
        if (store != null) return // idempotent
        viewModelScope.launch {
            try {
                val opened = withContext(Dispatchers.IO) {
                    // Opening and migrating the database runs on the IO dispatcher; the state
                    // assignments after it run back in viewModelScope's context.
                    Migrator.open(dbPath, bundledMigrations, bundledSchemaJson)
                }
                store = opened
                repo = CatalogRepository(opened)

                // Pre-fill the last-known company when none is entered.
                if (companyCode.isBlank()) {
                    prefs.lastCompanyCode?.let { code ->
                        companyCode = code
                        companyName = prefs.lastCompanyName ?: ""
                        companyRemembered = true
                    }
                }

                // A failure reading the registration or the catalog counts as "none" or "empty"
                // here and does not abort start.
                val registration = runCatching { opened.registration() }.getOrNull()
                val hasCatalog = runCatching { repo?.isEmpty() == false }.getOrDefault(false)

                // No saved registration but local catalog data exist: wipe the tenant data.
                if (registration == null && hasCatalog) clearTenantData()

                // A saved registration overrides any company pre-filled from prefs just above.
                registration?.let {
                    companyCode = it.companyCode
                    companyName = it.companyName
                    companySeq = it.companySeq
                    customerSeq = it.customerSeq
                    baseURLText = it.apiBaseURL
                    loginID = it.loginID
                }

                // Ready needs both a registration and catalog data; every other combination,
                // including right after a wipe, goes to Setup.
                if (registration != null && hasCatalog) {
                    loadCatalog()
                    stage = Stage.Ready
                    // Both watchers run in viewModelScope and end with the view model.
                    launch { observeCatalogUpdates() }
                    launch { observeOrders() }
                } else {
                    stage = Stage.Setup
                }
            } catch (e: Exception) {
                // If opening throws, store stays null, so start() can run again.
                stage = Stage.Failed("로컬 DB 준비 실패: ${e.message ?: e}")
            }
        }
    }

    fun clearPaymentError() { paymentError = null }

    var paymentError: String? by mutableStateOf(null)
        private set

    /// Ask the backend to start a payment for `invoiceSeq` using the chosen method and return the
    /// handoff the payment screen loads. `null` (with `paymentError` set) on failure.
    suspend fun startCardPayment(
        invoiceSeq: Int,
        method: PaymentMethodChoice,
    ): InvoicePaymentAPI.Ready? {
        val baseURL = normalizedBaseURL
        if (baseURL == null) {
            paymentError = L.setup.badUrl(baseURLText)
            return null
        }
        // Both seqs must be positive before any request is sent.
        if (customerSeq <= 0 || companySeq <= 0) {
            paymentError = L.payment.failedToStart
            return null
        }
        paymentError = null
        val api = InvoicePaymentAPI(baseURL, directoryAPIKey)
        // The key is derived from deviceID and invoiceSeq, so repeated starts for one invoice on
        // this device pass the same pair.
        val idemKey = InvoicePaymentAPI.idempotencyKey(deviceID, invoiceSeq)
        // Every method other than ACH is sent as "card".
        val wire = if (method == PaymentMethodChoice.ACH) "ach" else "card"
        return when (
            val outcome = api.start(
                companySeq = companySeq,
                customerSeq = customerSeq,
                invoiceSeq = invoiceSeq,
                method = wire,
                idempotencyKey = idemKey,
            )
        ) {
            is InvoicePaymentAPI.Outcome.Success -> outcome.ready
            is InvoicePaymentAPI.Outcome.Failed -> {
                // The server answered "nothing due": remember the invoice as settled on this device.
                if (outcome.why is InvoicePaymentAPI.Failure.NothingDue) {
                    // The settled mark is stored by company code, customer and invoice, and is
                    // then also applied to the in-memory history.
                    PaymentGate.rememberSettled(getApplication<Application>(), companyCode, customerSeq, invoiceSeq)
                    markSettledInHistory(invoiceSeq)
                }
                paymentError = paymentErrorText(outcome.why)
                null
            }
        }
    }

    /// Mark the history row of `invoiceSeq` as SETTLED.
    private fun markSettledInHistory(invoiceSeq: Int) {
        // Non-positive seqs are ignored, so no row is changed.
        if (invoiceSeq <= 0) return
        orderHistory = orderHistory.map { ui ->
            if (ui.invoiceSeq == invoiceSeq) ui.copy(payability = InvoicePayability.SETTLED) else ui
        }
    }

    private fun paymentErrorText(why: InvoicePaymentAPI.Failure): String = when (why) {
        is InvoicePaymentAPI.Failure.NothingDue -> L.payment.alreadyPaid
        is InvoicePaymentAPI.Failure.InvoiceNotFound -> L.payment.checkInvoiceMissing
        else -> L.payment.failedToStart
    }

    /// The payment screen finished for this invoice. On success the invoice is marked settled,
    /// the order history reloaded, and PaymentExit decides from the invoices still due whether
    /// to return to Home.
    var paymentFlowCloseToken by mutableStateOf(0)
        private set
    /**
     * Holds the invoices settled during this process only; it is never persisted.
     */
    private val settledThisRun = mutableSetOf<Int>()

    fun finishCardPayment(succeeded: Boolean, invoiceSeq: Int = 0, settlesImmediately: Boolean = true) {
        // A failed payment changes nothing, and any existing paymentError is kept.
        if (!succeeded) return
        paymentError = null
        // With deferred settlement or no invoice, there is no history change, no navigation and no
        // close token bump.
        if (settlesImmediately && invoiceSeq > 0) {
            settledThisRun.add(invoiceSeq)
            markSettledInHistory(invoiceSeq)
            loadOrderHistory()
            val dueElsewhere = orderHistory.count { ui ->
                ui.isInvoiced && ui.invoiceSeq > 0 && InvoiceOrdering.isDue(ui.payability)
            }
            // The invoices still due decide through PaymentExit whether to switch to Home.
            if (PaymentExit.decide(dueElsewhere) == PaymentExit.HOME) tab = RootTab.HOME
            // Incremented on every settled finish, so observers see a change even when the other
            // state is the same.
            paymentFlowCloseToken += 1
        }
    }

    fun finishOrderFlow() {
        tab = RootTab.HOME
        orderPlacedToken += 1
    }

    /// Bumped each time the order flow finishes: a token that changes, the screen reacts.
    var orderPlacedToken by mutableStateOf(0)
        private set

    /// Show the generic localized payment-start failure.
    fun reportPaymentFailure() {
        paymentError = L.payment.failedToStart
    }

    var paymentOptions: PaymentMethodsAPI.Options? by mutableStateOf(null)
        internal set
}
