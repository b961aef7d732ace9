/*
 * Lays out the catalog screen as a two-column lazy grid inside a constraints-aware box. The
 * measured width decides whether items take one column or the full line, and whether categories
 * pair up per row. While browsing, it shows the current category's subcategories and then its
 * items; while searching, it shows only the search results. An effect scrolls back to the top when
 * the path, search text or reset token changes. An empty-state message is drawn over the grid when
 * the active list is empty.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// MARK: - LazyVerticalGrid content

@Composable
internal fun BoxWithConstraintsScope.CatalogGridContent(
    state: CatalogState,
    searching: Boolean,
    onOpenCategory: (CategoryNodeUi) -> Unit,
    onOpenItem: (CatalogItemUi) -> Unit,
    itemImage: @Composable (Int) -> Unit,
    onQtyChange: (Int, Int) -> Unit
) {
    // Column width of the 2-column grid (16dp side padding, 12dp gap): wide columns
    // put two items per row, otherwise each item spans the full line.
    val contentW = maxWidth - 16.dp * 2
    val colW = (contentW - 12.dp) / 2
    // Example: a maxWidth of 800dp gives contentW 768dp and colW 378dp, so items sit two per row.
    // At 400dp, colW is 178dp, so items take the full line but categories can still pair up.
    val gridWide = colW >= 360.dp
    // Columns roomy enough to fit two category cells per row.
    val halfWidthCategoryFits = colW >= 150.dp

    // Remembered here so the scroll position survives recomposition and the effect below can reset
    // it.
    val gridState = rememberLazyGridState()
    // Scroll back to the top when the category, the search text or the reset token changes.
    LaunchedEffect(state.categoryPath, state.searchText, state.scrollResetToken) {
        // The effect also runs on first composition; this check skips the scroll when the grid is
        // already at the top.
        if (gridState.firstVisibleItemIndex != 0 || gridState.firstVisibleItemScrollOffset != 0) {
            gridState.scrollToItem(0)
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (!searching) {
            val hasCats = state.children.isNotEmpty()
            val hasItems = state.items.isNotEmpty()

            // Section headers span the whole line and appear only when both categories and items
            // exist.
            if (hasCats && hasItems) {
                item(span = { GridItemSpan(maxLineSpan) }) { CatalogSectionHeader(L.catalog.sectionCategories) }
            }
            // More than 6 categories and room enough: two category cells per row.
            val twoColCategory = state.children.size > 6 && halfWidthCategoryFits
            // Keys carry a per-section prefix, so a category and an item with the same number
            // never clash in the one grid. With two fixed columns, maxLineSpan is 2, so a compact
            // category takes one column. coerceAtLeast keeps the span from dropping below 1.
            items(
                items = state.children,
                key = { "cat:${it.categoryID}" },
                span = { _ ->
                    GridItemSpan(if (twoColCategory) (maxLineSpan / 2).coerceAtLeast(1) else maxLineSpan)
                }
            ) { node ->
                CategoryCell(node = node, onClick = { onOpenCategory(node) }, compact = twoColCategory)
            }

            if (hasCats && hasItems) {
                item(span = { GridItemSpan(maxLineSpan) }) { CatalogSectionHeader(L.catalog.sectionItems) }
            }
            itemsIndexed(
                state.items,
                key = { _, item -> "item:${item.itemSeq}" },
                span = { _, _ -> GridItemSpan(if (gridWide) 1 else maxLineSpan) }
            ) { _, item ->
                CatalogGridCell(state, item, onOpenItem, itemImage, onQtyChange)
            }
        } else {
            // The "found:" prefix keeps search-result keys apart from the "item:" keys used while
            // browsing.
            itemsIndexed(
                state.searchResults,
                key = { _, item -> "found:${item.itemSeq}" },
                span = { _, _ -> GridItemSpan(if (gridWide) 1 else maxLineSpan) }
            ) { _, item ->
                CatalogGridCell(state, item, onOpenItem, itemImage, onQtyChange)
            }
        }
    }

    // Placed after the grid in the box, so it draws over the empty grid. While browsing,
    // contentsAreEmpty decides it; while searching, an empty result list does.
    if (!searching && state.contentsAreEmpty) {
        ContentUnavailable(L.catalog.categoryEmpty, Icons.Filled.GridView, L.catalog.pickStyleHint)
    } else if (searching && state.searchResults.isEmpty()) {
        ContentUnavailable(L.catalog.searchResults(0), Icons.Default.Search, null)
    }
}
