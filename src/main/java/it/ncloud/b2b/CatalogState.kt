package it.ncloud.b2b

import java.math.BigDecimal

/** Immutable UI state for the catalog screen. */
internal data class CatalogState(
    val searchText: String,
    /** Token whose change resets the scroll position. */
    val scrollResetToken: Int = 0,
    val searchResults: List<CatalogItemUi>,
    val searchHasMore: Boolean = false,
    val categoryPath: List<CategoryNodeUi>,
    val children: List<CategoryNodeUi>,
    val items: List<CatalogItemUi>,
    val itemRows: List<ItemQtyRowUi> = emptyList(),
    val searchRows: List<ItemQtyRowUi> = emptyList(),
    val cartLineCount: Int,
    val cartTotal: BigDecimal?,
    val isRefreshing: Boolean,
    val status: SyncStatusUi,
) {
    /** True when there are neither child categories nor items. */
    val contentsAreEmpty: Boolean get() = children.isEmpty() && items.isEmpty()
}
