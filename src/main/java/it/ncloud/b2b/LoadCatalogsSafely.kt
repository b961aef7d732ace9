/*
 * Loads the catalogs valid today, returning an empty list if the repository call throws.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogEntry
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.catalogs

internal suspend fun AppModel.loadCatalogsSafely(repository: CatalogRepository): List<CatalogEntry> = runCatching {
    repository.catalogs(today)
}.getOrDefault(emptyList())
