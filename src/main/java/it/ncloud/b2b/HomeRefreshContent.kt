/*
 * Wraps the home list in a pull-to-refresh container that fills the screen inside the given
 * padding, and passes every other argument unchanged to HomeContent.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeRefreshContent(
    padding: PaddingValues,
    state: HomeState,
    onLoadOrderHistory: () -> Unit,
    bannerContent: @Composable () -> Unit,
    onOpenCatalog: () -> Unit,
    onHomeQtyChange: (Int, Int) -> Unit,
    onOpenCatalogSearch: () -> Unit,
    onOpenOrders: () -> Unit,
    onReorder: (OrderUi) -> Unit,
    showDiscard: MutableState<Boolean>,
) {
    // The spinner follows state.isRefreshing rather than the gesture: pulling only calls
    // onLoadOrderHistory, so the indicator appears and disappears as the caller updates that flag
    // in HomeState.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = onLoadOrderHistory,
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        HomeContent(
            state,
            bannerContent,
            onOpenCatalog,
            onHomeQtyChange,
            onOpenCatalogSearch,
            onOpenOrders,
            onReorder,
            showDiscard,
        )
    }
}
