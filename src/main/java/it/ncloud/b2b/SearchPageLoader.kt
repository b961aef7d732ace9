/*
 * Searches the repository for the keyword as of model.today; any thrown failure yields
 * SearchPage.EMPTY.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.SearchPage

internal fun searchPageLoader(repository: CatalogRepository, keyword: String, model: AppModel): SearchPage =
    try {
        repository.searchPage(keyword, model.today)
    } catch (_: Throwable) { SearchPage.EMPTY }
