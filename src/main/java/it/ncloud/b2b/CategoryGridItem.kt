/*
 * Renders the category at a grid index as a CategoryCard with the shared tiled flag and a click
 * that reports that category.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CategoryGridItem(
    private val items: List<CategoryNodeUi>,
    private val onOpenCategory: (CategoryNodeUi) -> Unit,
    private val tiled: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val category = items[index]
        // Keyed on both, so the lambda survives recomposition and is rebuilt when either changes.
        val onClick = remember(onOpenCategory, category) { { onOpenCategory(category) } }
        CategoryCard(
            category = category,
            onClick = onClick,
            tiled = tiled,
        )
    }
}
