package it.ncloud.b2b

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.CartLine
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CustomerContext
import it.ncloud.b2b.core.ItemRow
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.PriceCodeRow
import it.ncloud.b2b.core.PricingEngine
import it.ncloud.b2b.core.PricingInput
import it.ncloud.b2b.core.TierPriceRow
import it.ncloud.b2b.core.pendingOutboxCount
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(application: android.app.Application) :
    androidx.lifecycle.AndroidViewModel(application) {

    var store: LocalStore? = null
        private set
    private var repo: CatalogRepository? = null
    private var customerContext: CustomerContext? = null
    private var priceCodes: List<PriceCodeRow> = emptyList()
    private var tierPrices: List<TierPriceRow> = emptyList()

    val cart: Cart = Cart()

    /** Selected ship-to address sequence; null when none is selected. */
    var shipToAddrSeq: Int? by mutableStateOf(null)

    fun recalculate() {
        // Without a repository, the existing pricing is left as it is.
        val repo = repo ?: return
        // An empty cart clears pricing rather than keeping the previous result, so submitOrder
        // refuses it.
        if (cart.isEmpty()) {
            cart.pricing = null
            return
        }
        // Any exception while pricing leaves cart.pricing null, so submitOrder rejects the cart
        // instead of sending it with stale or partial prices.
        cart.pricing = runCatching {
            PricingEngine.calculate(PricingInput(
                priceDate = today,
                customer = customerContext ?: repo.customer(customerSeq),
                items = cart.entries.map { ItemRow(itemSeq = it.item.itemSeq, priceCode = it.item.priceCode) },
                priceCodes = priceCodes.ifEmpty { repo.loadPriceCodes() },
                tierPrices = tierPrices.ifEmpty { repo.loadTierPrices() },
                lines = cart.entries.map { entry ->
                    CartLine(itemSeq = entry.item.itemSeq, qty = BigDecimal(entry.qty))
                },
            ))
        }.getOrNull()
    }

    /**
     * Validates the priced cart and sends the order on the IO dispatcher.
     * Validation failures and send errors are recorded as rejected outcomes.
     */
    suspend fun submitOrder(options: OrderOptions = OrderOptions()): SubmitOutcomeUi {
        val s = store
        val repo = repo
        val pricing = cart.pricing
        // Refuse to submit an unpriced cart or one with remaining quantity violations.
        if (s == null || repo == null || pricing == null) {
            // A missing store, a missing repository and an unpriced cart all share the same
            // message.
            return record(SubmitOutcomeUi.Rejected("장바구니가 비어 있습니다"))
        }
        if (pricing.violations.isNotEmpty()) {
            return record(SubmitOutcomeUi.Rejected("수량 제한 위반이 남아 있습니다"))
        }

        val baseURL = normalizedBaseURL ?: return record(SubmitOutcomeUi.Rejected("서버 주소가 올바르지 않습니다"))

        return try {
            val result = withContext(Dispatchers.IO) {
                sendOrder(repo, this@AppModel, pricing, s, options, baseURL)
            }
            result
        } catch (e: Exception) {
            // Exceptions from sending become a recorded rejection, with a fixed text when the
            // exception has no message.
            record(SubmitOutcomeUi.Rejected(e.message ?: "주문을 보내지 못했습니다"))
        }
    }

    /** Sets order outcome UI state on Main thread, clears cart on success and refreshes the pending outbox count. */
    private suspend fun record(outcome: SubmitOutcomeUi): SubmitOutcomeUi {
        // The Compose state and the cart are only changed on Main, even when this is reached from
        // IO work.
        withContext(Dispatchers.Main) {
            lastSubmit = outcome
            if (outcome is SubmitOutcomeUi.Sent) cart.removeAll()
            // A failure to count the outbox shows 0 rather than failing the recording of the
            // outcome.
            pendingOutboxCount = runCatching { store?.pendingOutboxCount() ?: 0 }.getOrDefault(0)
        }
        return outcome
    }

    // ── Order history ─────────────────────────────────────────────────────

    /** Loaded list of orders. */
    var orderHistory: List<OrderRecordUi> by mutableStateOf(emptyList())
        private set

    /** True while a fetch is in progress (guards double-loads). */
    var isLoadingOrders: Boolean by mutableStateOf(false)
        private set

    /** True when the last order check failed. */
    var orderCheckFailed: Boolean by mutableStateOf(false)
        private set

    private var historyPeriodState: String by mutableStateOf("")

    /**
     * Date-range filter for order history.
     * Changing this reloads the order history.
     */
    var historyPeriod: String
        get() = historyPeriodState
        set(value) {
            // Setting the same period again does not trigger a reload.
            if (value == historyPeriodState) return
            historyPeriodState = value
            loadOrderHistory()
        }

    /**
     * Loads the order list on the IO dispatcher.
     * Guard against double-calls with [isLoadingOrders].
     */
    fun loadOrderHistory() {
        val s = store ?: return
        if (isLoadingOrders) return
        isLoadingOrders = true
        viewModelScope.launch {
            val records = withContext(Dispatchers.IO) { loadRecords(s) }
            orderHistory = records
            isLoadingOrders = false
        }
    }

    companion object
}
