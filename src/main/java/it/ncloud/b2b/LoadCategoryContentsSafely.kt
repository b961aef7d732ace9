/*
 * Loads today's contents for the given category node, returning contents with two empty lists if
 * the call throws.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CategoryContents
import it.ncloud.b2b.core.contents

internal suspend fun AppModel.loadCategoryContentsSafely(repository: CatalogRepository, node: String?): CategoryContents =
    runCatching {
        repository.contents(node, today)
    }.getOrDefault(CategoryContents(emptyList(), emptyList()))
