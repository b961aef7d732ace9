/*
 * The Home dashboard's top bar is a row of action chips that scrolls sideways, so every chip stays
 * reachable on narrow screens. The body is handed whole to HomeRefreshContent along with the state
 * and every callback. The showDiscard flag is created here and passed down: the summary card sets
 * it, and this screen shows the confirmation dialog while it is true. Order history is requested
 * each time the screen enters composition, and HomeRefreshContent receives the same loader.
 */
package it.ncloud.b2b

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The Home dashboard. Quick actions (scanner, library, statement) sit above the pull-to-refresh
 * list; starting a new order over a non-empty cart asks first and then calls [onDiscardAndNew].
 */
@Composable
internal fun HomeScreen(
    state: HomeState,
    onNavigateToCatalog: () -> Unit,
    onDiscardAndNew: () -> Unit,
    onScan: () -> Unit,
    onHomeQtyChange: (Int, Int) -> Unit,
    onPromotionsClick: () -> Unit,
    onAllOrders: () -> Unit,
    onLibraryClick: () -> Unit,
    onViewStatement: () -> Unit,
    onReorder: (OrderUi) -> Unit,
    onLoadOrderHistory: () -> Unit,
    extraContent: @Composable () -> Unit,
) {
    // remember does not survive activity recreation, so an open discard dialog closes on a
    // configuration change.
    val showDiscard = remember { mutableStateOf(false) }
    // Recent orders come from the order history, which is loaded each time Home is shown.
    LaunchedEffect(Unit) { onLoadOrderHistory() }
    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip has its own test tag; their order here is the order in which they
                // appear left to right.
                HomeQuickAction(Icons.Filled.QrCodeScanner, L.home.scanOrder, "home.scan", onScan)
                HomeQuickAction(Icons.AutoMirrored.Filled.LibraryBooks, L.home.browseLibrary, "home.library", onLibraryClick)
                HomeQuickAction(Icons.Filled.Description, L.statement.title, "home.statement", onViewStatement)
            }
        },
    ) { padding ->
        HomeRefreshContent(
            padding,
            state,
            onLoadOrderHistory,
            extraContent,
            onNavigateToCatalog,
            onHomeQtyChange,
            onPromotionsClick,
            onAllOrders,
            onReorder,
            showDiscard,
        )
    }
    // The dialog is composed after the Scaffold so it draws above it. Confirm clears the flag
    // before calling onDiscardAndNew, so the dialog is gone even if that call navigates away.
    // Cancel and an outside tap only clear the flag.
    if (showDiscard.value) {
        AlertDialog(
            onDismissRequest = { showDiscard.value = false },
            title = { Text(L.home.discardAndNew) },
            text = { Text(L.home.discardConfirm) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscard.value = false
                        onDiscardAndNew()
                    },
                    modifier = Modifier.testTag("home.discardConfirm"),
                ) { Text(L.action.confirm) }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard.value = false }) { Text(L.action.cancel) }
            },
        )
    }
}

@Composable
private fun HomeQuickAction(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    // The leading icon has no description because the chip label already names the action.
    AssistChip(
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        modifier = Modifier.testTag(tag),
    )
}
