package it.ncloud.b2b

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * The app shell: the header above the Home tab, the body of the selected tab, and a bottom bar with
 * one item per [RootTab] (tagged with [RootTab.testTag], badged through [RootTabsState.badgeFor]).
 * While the scanner is shown, system back and any tab tap dismiss it first.
 */
@Composable
internal fun RootTabs(
    state: RootTabsState,
    onSelect: (RootTab) -> Unit,
    onDismissScanner: () -> Unit,
    header: @Composable () -> Unit,
    content: @Composable (RootTab) -> Unit,
) {
    BackHandler(enabled = state.showScanner, onBack = onDismissScanner)
    Scaffold(
        topBar = { if (state.selected == RootTab.HOME && !state.showScanner) header() },
        bottomBar = {
            NavigationBar {
                RootTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == state.selected,
                        onClick = {
                            if (state.showScanner) onDismissScanner()
                            onSelect(tab)
                        },
                        icon = { RootTabBadgeItem(state.badgeFor(tab), tab)() },
                        label = { RootTabTitleItem(tab)() },
                        modifier = Modifier.testTag(tab.testTag),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) {
            content(state.selected)
        }
    }
}
