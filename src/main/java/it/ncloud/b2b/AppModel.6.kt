package it.ncloud.b2b

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CategoryContents
import it.ncloud.b2b.core.ItemCategory
import it.ncloud.b2b.core.catalogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(application: Application) : AndroidViewModel(application) {

    private var repo: CatalogRepository? = null

    companion object

    /**
     * Loads everything the catalog screens need on the IO dispatcher. Each source falls
     * back to an empty list (or null) on failure, so one broken query does not block the rest.
     */
    private suspend fun loadCatalog() {
        // Without a repository nothing is loaded and the previous state is left as it was.
        val r = repo ?: return
        withContext(Dispatchers.IO) {
            val styleGroups = runCatching { r.styleGroups(today) }.getOrDefault(emptyList())
            val customers = runCatching { r.customers() }.getOrDefault(emptyList())
            val catalogs = runCatching { r.catalogs(today) }.getOrDefault(emptyList())
            val banners = runCatching { r.banners(today) }.getOrDefault(emptyList())
            val priceCodes = runCatching { r.loadPriceCodes() }.getOrDefault(emptyList())
            val tierPrices = runCatching { r.loadTierPrices() }.getOrDefault(emptyList())
            val customerContext = runCatching { r.customer(customerSeq) }.getOrNull()
            val customerProfile = runCatching { r.profile(customerSeq) }.getOrNull()
            val shipToOptions = runCatching { r.shipToOptions(customerSeq) }.getOrDefault(emptyList())
            // Items referenced by tier prices, each looked up once; failed lookups are skipped.
            val tierItems = tierPrices.map { it.itemSeq }.toSet().mapNotNull { seq ->
                runCatching { r.item(seq, today) }.getOrNull()
            }
            val newArrivals = runCatching { r.newArrivals(newArrivalCutoff(today), today) }.getOrDefault(emptyList())
            // All results are assigned together on the main thread, only after every source has
            // finished loading.
            withContext(Dispatchers.Main) {
                this@AppModel.styleGroups = styleGroups
                this@AppModel.customers = customers
                this@AppModel.catalogs = catalogs
                this@AppModel.banners = banners
                this@AppModel.priceCodes = priceCodes
                this@AppModel.tierPrices = tierPrices
                this@AppModel.tierItems = tierItems
                this@AppModel.newArrivals = newArrivals
                this@AppModel.customerContext = customerContext
                this@AppModel.customerProfile = customerProfile
                this@AppModel.shipToOptions = shipToOptions
            }
            loadCategoryContents()
        }
    }

    var categoryPath by mutableStateOf<List<ItemCategory>>(emptyList())
        private set
    var categoryContents by mutableStateOf<CategoryContents?>(null)
        private set
    var searchText by mutableStateOf("")
        private set
    var searchResults by mutableStateOf<List<CatalogItem>>(emptyList())
        private set
    var searchHasMore by mutableStateOf(false)
        private set

    fun openCategory(category: ItemCategory) {
        categoryPath = categoryPath + category
        loadCategoryContents()
    }

    var catalogScrollResetToken by mutableStateOf(0)
        private set

    fun resetCatalogToRoot() {
        if (categoryPath.isNotEmpty()) {
            popCategory(null)
        }
        if (searchText.isNotEmpty()) {
            search("")
        }
        // The token increments on every call, even when already at the root with no search, so
        // observers can reset the scroll each time.
        catalogScrollResetToken++
    }

    /** Pops the category path back to [to] (inclusive), or to the root when [to] is null. */
    fun popCategory(to: ItemCategory?) {
        val list = if (to != null) {
            val i = categoryPath.indexOfFirst { it.categoryID == to.categoryID }
            // If [to] is not in the path, the whole path is kept and contents are still reloaded;
            // for path [A, B, C] and to = B the result is [A, B].
            categoryPath.subList(0, if (i < 0) categoryPath.size else i + 1)
        } else {
            emptyList()
        }
        categoryPath = list
        loadCategoryContents()
    }

    private fun loadCategoryContents() {
        val r = repo ?: return
        val node = categoryPath.lastOrNull()?.categoryID
        viewModelScope.launch {
            val contents = withContext(Dispatchers.IO) { r.categoryContents(node, today) }
            categoryContents = contents
        }
    }

    fun search(text: String) {
        searchText = text
        val r = repo
        // Blank text clears the results without querying, but searchText still keeps the text
        // exactly as typed.
        if (r != null && text.isNotBlank()) {
            viewModelScope.launch {
                val page = withContext(Dispatchers.IO) { r.search(text, today) }
                searchResults = page.items
                searchHasMore = page.hasMore
            }
            return
        }
        searchResults = emptyList()
        searchHasMore = false
    }

    /**
     * Runs on the caller's thread; returns an empty list when there is no repository or the lookup
     * fails.
     */
    fun items(style: String): List<CatalogItem> =
        runCatching { repo?.items(style, today) ?: emptyList() }.getOrDefault(emptyList())

    val cart = Cart()

    var lastSubmit by mutableStateOf<SubmitOutcomeUi?>(null)
        private set
    var pendingOutboxCount by mutableStateOf(0)
        private set

    fun setQty(qty: Int, item: CatalogItem) {
        // Items that are not orderable are ignored, so neither the cart nor lastSubmit changes.
        if (!item.isOrderable) return
        cart.set(qty, item)
        // Any cart change clears the previous submit outcome.
        lastSubmit = null
        recalculate()
    }

    fun addQty(delta: Int, item: CatalogItem) {
        // The sum is clamped at zero; with a quantity of 1 and a delta of -3 the new quantity is
        // 0.
        setQty(maxOf(0, cart.qty(item.itemSeq) + delta), item)
    }

    fun clearCart() {
        cart.removeAll()
        lastSubmit = null
        recalculate()
    }
}
