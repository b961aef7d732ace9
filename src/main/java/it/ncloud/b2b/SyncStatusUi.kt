package it.ncloud.b2b

/**
 * The dashboard's sync and pricing facts as plain values. `isAuthenticated` is a
 * fact ("somebody signed in"), not styling, and the last sync time crosses as
 * already formatted text.
 */
data class SyncStatusUi(
    val customerName: String,
    val isAuthenticated: Boolean?,
    val pricingRefresh: SyncProgressUi?,
    val pricingStale: Boolean,
    val syncFailedCount: Int?,
    val lastSyncedAtText: String?,
    val imagePrefetch: SyncProgressUi?,
)
