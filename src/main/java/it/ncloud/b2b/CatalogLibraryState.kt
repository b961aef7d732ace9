/*
 * Immutable state holding a list of entries, three integer sets that default to empty, and a
 * refresh flag set to false by default.
 */
package it.ncloud.b2b

data class CatalogLibraryState(
    val entries: List<CatalogEntryUi>,
    val busySeqs: Set<Int> = emptySet(),
    val cachedSeqs: Set<Int> = emptySet(),
    val failedSeqs: Set<Int> = emptySet(),
    val isRefreshing: Boolean = false,
)
