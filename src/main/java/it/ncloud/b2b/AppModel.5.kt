package it.ncloud.b2b

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderPadSyncAPI
import it.ncloud.b2b.core.SyncDomain
import it.ncloud.b2b.core.SyncEngine
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("unused")
class AppModel(application: Application) : AndroidViewModel(application) {

    // --- persistence / services ---

    private var store: LocalStore? = null
    private var repo: CatalogRepository? = null

    private suspend fun findCustomerByLogin(): Int? {
        val store = store ?: return null
        val baseURL = normalizedBaseURL ?: return null
        return withContext(Dispatchers.IO) {
            store.findCustomerSeq(baseURL, loginID)
        }
    }

    /** Syncs the catalog, saves the registration and moves on to the next stage. */
    fun runSync() {
        val store = store ?: run { stage = Stage.Failed(L.setup.storeMissing); return }
        val baseURL = normalizedBaseURL ?: run { stage = Stage.Failed(L.setup.badUrl(baseURLText)); return }
        viewModelScope.launch {
            stage = Stage.Syncing
            syncNote = null
            try {
                val api = OrderPadSyncAPI(
                    OrderPadSyncAPI.Configuration(
                        baseURL, companySeq, customerSeq))
                val engine = SyncEngine(
                    api, store, SyncEngine.Configuration(120.toDuration(DurationUnit.SECONDS), PAGE_SIZE))
                val r = withContext(Dispatchers.IO) { engine.runFirstSync { syncProgress = it } }
                syncReport = r
                // An incomplete report leaves lastSyncedAt untouched and only flags pricing as
                // stale.
                if (r.isComplete) { lastSyncedAt = Date(); pricingStale = false } else { pricingStale = true }
                syncProgress = null
                loadCatalog()
                // A failed registration save is swallowed, so the stage below still follows the
                // sync result.
                runCatching {
                    store.saveRegistration(
                        LocalStore.Registration(
                            companyCode.trim().uppercase(), companyName, companySeq,
                            customerSeq, loginID, baseURLText),
                        deviceID)
                }
                // If the catalog is empty after loading, the first failed domain's reason is shown
                // when there is one, otherwise a generic "no items" message.
                if (styleGroups.isEmpty()) {
                    stage = Stage.Failed(
                        r.failed.firstOrNull()?.let { "${it.domain.rawValue}: ${it.reason}" }
                            ?: L.setup.noItems)
                } else {
                    // The ship-to picker appears only when there is more than one choice.
                    stage = if (shipToOptions.size > 1) Stage.SelectShipTo else Stage.Ready
                }
                // The follow-up runs as a child of this coroutine, after the stage has been set.
                launch { syncFollowUp() }
            } catch (t: Exception) {
                stage = Stage.Failed(t.message ?: "동기화에 실패했습니다")
            }
        }
    }

    fun startWithSelectedShipTo() {
        // Any other stage ignores this call.
        if (stage is Stage.SelectShipTo) stage = Stage.Ready
    }

    /**
     * Re-pulls only the domains that affect pricing, skipped when the last
     * completed sync is less than two minutes old.
     */
    suspend fun refreshPricingData() {
        val store = store ?: return
        val baseURL = normalizedBaseURL ?: return
        val last = lastSyncedAt
        // 120_000 ms is two minutes. lastSyncedAt only advances after a complete sync, so a
        // partial sync never starts this skip window.
        if (last != null && Date().time - last.time < 120_000L) return
        val domains = SyncDomain.entries.filter { it.affectsPricing }
        pricingRefresh = 0 to domains.size
        val report = try {
            val api = OrderPadSyncAPI(
                OrderPadSyncAPI.Configuration(
                    baseURL, companySeq, customerSeq))
            val engine = SyncEngine(
                api, store, SyncEngine.Configuration(60.toDuration(DurationUnit.SECONDS), PAGE_SIZE))
            withContext(Dispatchers.IO) {
                engine.syncDomains(domains) { done -> pricingRefresh = done to domains.size }
            }
        } catch (_: Exception) {
            // On any error, progress is cleared and the catalog is not reloaded.
            pricingRefresh = null; pricingStale = true; return
        }
        pricingRefresh = null
        if (report.isComplete) { lastSyncedAt = Date(); pricingStale = false } else { pricingStale = true }
        runCatching { store.pruneToCustomer(customerSeq) }
        loadCatalog()
    }

    /**
     * Fetches every item's thumbnail ahead of time, reporting progress
     * through [imagePrefetch].
     */
    suspend fun prefetchThumbnails() {
        val urls = imageURLs ?: return
        val r = repo ?: return
        // A failed lookup counts as no items, so no progress is ever published.
        val seqs = runCatching { r.allItemSeqs() }.getOrDefault(emptyList())
        if (seqs.isEmpty()) return
        imagePrefetch = 0 to seqs.size
        runCatching {
            imageStore.prefetch(seqs.map { urls.thumbnail(it) }) { done, total ->
                imagePrefetch = done to total
            }
        }
        // This runs even when prefetch throws, because runCatching absorbs the failure.
        imagePrefetch = null
    }

    companion object {
        private const val PAGE_SIZE = 2000
    }
}
