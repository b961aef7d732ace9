package it.ncloud.b2b.core

/**
 * Esito di ricerca normalizzato.
 * `hasMore == true` → la lista è TRONCATA.
 */
data class SearchPage(val items: List<CatalogItem>, val hasMore: Boolean) {
    companion object {
        const val CAP = 1000
        /**
         * Shared empty result: no items and not truncated.
         */
        val EMPTY = SearchPage(emptyList(), hasMore = false)
    }
}
