/*
 * Picks the screen for the selected tab and connects each screen's callbacks to changes on
 * AppModel. Most navigation just assigns model.tab, so a later call shows the new screen. The
 * caller owns the showStatement flag and the reorder holder, and this class only writes to them.
 * Both HOME and CATALOG open the scanner by setting model.showScanner.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Resolves the active tab body. The HOME branch builds the [HomeState]
 * from the model and maps order history through [toUi].
 */
internal class MainTabsContent(
    private val model: AppModel,
    private val showStatement: MutableState<Boolean>,
    private val prefs: AppPreferences,
    private val reorder: MutableState<ReorderState>,
) {
    /**
     * HomeState is rebuilt from current model values on every call, and nothing is cached here.
     */
    @Composable
    fun Content(current: RootTab) {
        when (current) {
            // onDiscardAndNew clears the cart before switching to the catalog, and
            // onPromotionsClick runs search("") before switching. cartTotalText becomes empty if
            // pricing, totals or total is null. With no session, isUnauthenticated is false,
            // because null == true.
            RootTab.HOME -> HomeScreen(
                state = HomeState(
                    customerName = model.customerName,
                    companyName = model.companyName,
                    promotions = model.promotions,
                    promotionRows = model.promotionQtyRows(),
                    newArrivals = model.newArrivalRows(),
                    hasBanners = model.banners.isNotEmpty(),
                    cartIsEmpty = model.cart.isEmpty,
                    cartLineCount = model.cart.lineCount,
                    cartTotalText = model.cart.pricing?.totals?.total?.currencyText ?: "",
                    pendingOutboxCount = model.pendingOutboxCount,
                    pricingStale = model.pricingStale,
                    orderHistory = model.orderHistory.map { it.toUi() },
                    lastSyncedTimeText = model.lastSyncedAt?.let { homeTimeText(it, LocalAppLanguage.current) },
                    isRefreshing = model.isLoadingOrders,
                    // True when a session exists but is not authenticated.
                    isUnauthenticated = model.session?.let { !it.isAuthenticated } == true,
                ),
                onNavigateToCatalog = { model.tab = RootTab.CATALOG },
                onDiscardAndNew = { model.clearCart(); model.tab = RootTab.CATALOG },
                onScan = { model.showScanner = true },
                onHomeQtyChange = { seq, newQty -> model.setHomeItemQty(seq, newQty) },
                onPromotionsClick = { model.search(""); model.tab = RootTab.CATALOG },
                onAllOrders = { model.tab = RootTab.ORDERS },
                onLibraryClick = { model.tab = RootTab.LIBRARY },
                onViewStatement = { showStatement.value = true },
                onReorder = { ui -> reorder.value = ReorderState(ui) },
                onLoadOrderHistory = { model.loadOrderHistory() },
                extraContent = { MainTabsBanners(model).Content() },
            )
            // The ORDERS and HOME tabs write to the same reorder holder.
            RootTab.ORDERS -> OrdersTab(
                model = model,
                onSelect = { ui -> reorder.value = ReorderState(ui) },
            )
            // This passes the same scanner-opening callback as HOME's onScan.
            RootTab.CATALOG -> CatalogTab(model, onScan = { model.showScanner = true })
            RootTab.LIBRARY -> LibraryTab(model)
            // Only this branch uses prefs.
            RootTab.MORE -> MoreTab(model, prefs)
        }
    }
}
