package it.ncloud.b2b

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Catalog browsing: search field, category path, then the grid of sub-categories and items (or
 * the search results while a search text is set). [trailing] fills the top bar's action slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatalogScreen(
    state: CatalogState,
    onSearchChange: (String) -> Unit,
    onCategoryClick: (CategoryNodeUi) -> Unit,
    onCategoryUp: (CategoryNodeUi?) -> Unit,
    onItemClick: (CatalogItemUi) -> Unit,
    onQtyChange: (Int, Int) -> Unit,
    onBack: () -> Unit,
    onCart: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val searching = state.searchText.isNotEmpty()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.categoryPath.lastOrNull()?.name ?: L.catalog.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    // Inside a category the arrow goes one level up; the root shows none.
                    if (state.categoryPath.isNotEmpty()) {
                        IconButton(onClick = { onCategoryUp(state.categoryPath.dropLast(1).lastOrNull()) }, Modifier.testTag("catalog.up")) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, L.catalog.categoryHome)
                        }
                    }
                },
                actions = { trailing() },
            )
        },
        bottomBar = {
            if (state.cartLineCount > 0) {
                Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer) {
                    Row(
                        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(L.cart.bar(state.cartLineCount, state.cartTotal?.currencyText.orEmpty()), style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = onCart, modifier = Modifier.testTag("catalog.cart")) { Text(L.cart.open) }
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedTextField(
                value = state.searchText,
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("catalog.search"),
                placeholder = { Text(L.catalog.searchHint) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    if (searching) {
                        IconButton(onClick = { onSearchChange("") }, Modifier.testTag("catalog.search.clear")) {
                            Icon(Icons.Filled.Clear, L.action.clear)
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            )
            if (searching) {
                val count = state.searchResults.size
                Text(
                    if (state.searchHasMore) L.catalog.searchResultsMore(count) else L.catalog.searchResults(count),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp).testTag("catalog.search.count"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (state.categoryPath.isNotEmpty()) {
                // Category path: home, then each opened level; tapping one returns to it.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { onCategoryUp(null) }, Modifier.testTag("catalog.crumb.home")) { Text(L.catalog.categoryHome) }
                    state.categoryPath.forEach { node ->
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp))
                        TextButton(onClick = { onCategoryUp(node) }, Modifier.testTag("catalog.crumb.${node.categoryID}")) { Text(node.name) }
                    }
                }
            }
            state.status.lastSyncedAtText?.let {
                Text(
                    L.sync.lastSynced(it),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                CatalogGridContent(
                    state = state,
                    searching = searching,
                    onOpenCategory = onCategoryClick,
                    onOpenItem = onItemClick,
                    itemImage = { seq -> ItemImage(seq, size = 64.dp) },
                    onQtyChange = onQtyChange,
                )
            }
        }
    }
}

/**
 * One item of the grid: its quantity row when the state holds one for it, else its card; the
 * row is looked up by the item's index in the list the grid shows.
 */
@Composable
internal fun LazyGridItemScope.CatalogGridCell(
    state: CatalogState,
    item: CatalogItemUi,
    onOpenItem: (CatalogItemUi) -> Unit,
    itemImage: @Composable (Int) -> Unit,
    onQtyChange: (Int, Int) -> Unit,
) {
    val image: @Composable (CatalogItemUi) -> Unit = { itemImage(it.itemSeq) }
    val onRowQty = { ui: CatalogItemUi, qty: Int -> onQtyChange(ui.itemSeq, qty) }
    val scope = this
    // A tap outside the row's own controls opens the item's quantity screen.
    Box(Modifier.fillMaxWidth().clickable { onOpenItem(item) }.testTag("catalog.cell.${item.itemSeq}")) {
        if (state.searchText.isNotEmpty()) {
            CatalogSearchItemContent(state.searchResults, state, onOpenItem, image, onRowQty).invoke(scope, state.searchResults.indexOf(item))
        } else {
            CatalogItemContent(state.items, state, onOpenItem, image, onRowQty).invoke(scope, state.items.indexOf(item))
        }
    }
}

/** One sub-category of the grid; [compact] when two share a line. */
@Composable
internal fun LazyGridItemScope.CategoryCell(node: CategoryNodeUi, onClick: () -> Unit, compact: Boolean) {
    CategoryGridItem(listOf(node), { onClick() }, compact).invoke(this, 0)
}

@Composable
internal fun CatalogSectionHeader(title: String) {
    SectionLabel(title)
}

/** Centred icon, title and optional description for an empty list. */
@Composable
internal fun ContentUnavailable(title: String, icon: ImageVector, description: String?) {
    Column(
        Modifier.fillMaxSize().padding(32.dp).testTag("contentUnavailable"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        description?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}

/** An item without a quantity row: image, name, code and price; a tap opens the item. */
@Composable
internal fun ItemCard(item: CatalogItemUi, onClick: () -> Unit, itemImage: @Composable (CatalogItemUi) -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("catalog.item.${item.itemSeq}")) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            itemImage(item)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.itemName, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    item.itemID,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(if (item.isOrderable) item.unitPrice.currencyText else L.catalog.noPrice, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A sub-category; [tiled] cards share a line and show the name alone. */
@Composable
internal fun CategoryCard(category: CategoryNodeUi, onClick: () -> Unit, tiled: Boolean) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("catalog.category.${category.categoryID}")) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = if (tiled) 10.dp else 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!tiled) Icon(Icons.Filled.Folder, null, tint = MaterialTheme.colorScheme.primary)
            Text(category.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
