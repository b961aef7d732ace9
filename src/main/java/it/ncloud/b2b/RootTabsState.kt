package it.ncloud.b2b

/**
 * UI state of the app shell: which root tab is selected, the live badge counts, and the
 * scanner overlay flag.
 */
data class RootTabsState(
    val selected: RootTab,
    val pendingOutboxCount: Int = 0,
    val cartTotalQty: Int = 0,
    val showScanner: Boolean = false,
) {
    /** Badge count for a tab; 0 = no badge. Only Orders and Catalog carry badges. */
    fun badgeFor(tab: RootTab): Int = when (tab) {
        RootTab.ORDERS -> pendingOutboxCount
        RootTab.CATALOG -> cartTotalQty
        // Listed by name instead of else, so a new tab must decide whether it gets a badge.
        RootTab.HOME, RootTab.LIBRARY, RootTab.MORE -> 0
    }
}
