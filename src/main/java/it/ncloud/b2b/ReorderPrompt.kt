/*
 * Chooses one of three reorder dialogs from a ReorderState, or none. While working, a progress
 * dialog blocks dismissal. A result dialog reports added and skipped lines and hands the caller a
 * flag saying whether to open the catalog for review. A pending order asks for confirmation and
 * hands that same OrderUi back to onConfirm, while every way of declining calls onDrop. The branch
 * order decides which dialog wins when several fields are set.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The reorder dialog: asks about [ReorderState.pending], waits while [ReorderState.working], then
 * tells what was added to the cart. Idle, it shows nothing.
 */
@Composable
fun ReorderPrompt(
    state: ReorderState,
    onConfirm: (OrderUi) -> Unit,
    onDrop: () -> Unit,
    onOpenCatalog: (Boolean) -> Unit,
) {
    val pending = state.pending
    val result = state.result
    // Precedence is working, then result, then pending: with both a result and a pending order
    // set, only the result shows. With none of the three set, no branch matches and nothing is
    // drawn.
    when {
        // Empty dismiss and confirm lambdas leave no way to close this dialog from the UI; it goes
        // away only once state.working turns false.
        state.working -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(L.orders.reorder) },
            text = {
                Box(Modifier.fillMaxWidth().testTag("reorder.working"), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            },
        )
        // Every way out of the result dialog calls onOpenCatalog, and only the review button
        // passes true.
        result != null -> AlertDialog(
            onDismissRequest = { onOpenCatalog(false) },
            title = { Text(L.orders.reorder) },
            text = {
                Column(Modifier.testTag("reorder.result"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // An empty result shows the none text; otherwise result.added fills the done
                    // text.
                    Text(if (result.isEmpty) L.orders.reorderNone else L.orders.reorderDone(result.added))
                    if (result.skipped.isNotEmpty()) {
                        Text(L.orders.reorderSkipped(result.skipped.size))
                        // joinToString with no arguments separates the skipped names with a comma
                        // and a space.
                        Text(result.skipped.joinToString(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            // Nothing added leaves nothing to review, so only the close button stays.
            confirmButton = {
                if (!result.isEmpty) {
                    TextButton(onClick = { onOpenCatalog(true) }, modifier = Modifier.testTag("reorder.openCatalog")) {
                        Text(L.action.reviewOrder)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { onOpenCatalog(false) }, modifier = Modifier.testTag("reorder.close")) {
                    Text(L.action.close)
                }
            },
        )
        pending != null -> AlertDialog(
            onDismissRequest = onDrop,
            title = { Text(L.orders.reorder) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(L.orders.reorderConfirm(pending.lineCount))
                    Text(L.orders.reorderNote, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = { onConfirm(pending) }, modifier = Modifier.testTag("reorder.confirm")) {
                    Text(L.action.confirm)
                }
            },
            dismissButton = {
                TextButton(onClick = onDrop, modifier = Modifier.testTag("reorder.cancel")) {
                    Text(L.action.cancel)
                }
            },
        )
    }
}
