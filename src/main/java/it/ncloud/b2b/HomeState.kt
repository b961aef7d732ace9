/*
 * Immutable snapshot combining customer, promotions, new arrivals, cart summary, order history and
 * sync status; as a data class, each change is made by building a new instance with copy.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.EventPromotions

/**
 * Only customerName is required; all other fields default to empty, zero, false or null, except
 * cartIsEmpty, which starts true.
 */
internal data class HomeState(
    val customerName: String,
    val companyName: String = "",
    val promotions: List<EventPromotions.Promotion> = emptyList(),
    val promotionRows: Map<Int, ItemQtyRowUi> = emptyMap(),
    val newArrivals: List<NewArrivalUi> = emptyList(),
    val hasBanners: Boolean = false,
    val cartIsEmpty: Boolean = true,
    val cartLineCount: Int = 0,
    val cartTotalText: String = "",
    val isUnauthenticated: Boolean = false,
    val pendingOutboxCount: Int = 0,
    val pricingStale: Boolean = false,
    val orderHistory: List<OrderUi> = emptyList(),
    // null when there is no sync time to show.
    val lastSyncedTimeText: String? = null,
    val isRefreshing: Boolean = false,
)
