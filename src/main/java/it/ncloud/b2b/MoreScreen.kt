package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The More tab: account rows, ship-to choice, sync and image cache, settings, sign out. Each
 * section is one lazy item built from its own piece.
 */
@Composable
internal fun MoreScreen(
    state: MoreState,
    onSelectShipTo: (Int) -> Unit,
    onSyncNow: () -> Unit,
    onClearImageCache: () -> Unit,
    onSignOut: () -> Unit,
    settingsContent: @Composable () -> Unit,
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("more.list"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item { SectionLabel(L.more.account) }
        item { MoreRowsItemContent(state).invoke(this) }
        // With no options there is nothing to choose, so the section is left out.
        if (state.shipToOptions.isNotEmpty()) {
            item { SectionLabel(L.more.shipTo) }
            item { ShipToItemContent(state, onSelectShipTo).invoke(this) }
        }
        item { SectionLabel(L.more.data) }
        item { with(MoreScreenSyncItem(onSyncNow, onClearImageCache, context, state)) { invoke() } }
        item { SectionLabel(L.settings.title) }
        item { with(MoreScreenSettingsItem(settingsContent)) { invoke() } }
        item { with(MoreScreenSignOutItem(onSignOut)) { invoke() } }
    }
}
