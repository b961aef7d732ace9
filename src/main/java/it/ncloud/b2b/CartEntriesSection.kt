/*
 * Draws every cart entry inside one SectionCard and routes each row's quantity edits and removals
 * to a single onQtyChange callback keyed by the entry's itemSeq.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All cart lines enclosed in a single card,
 * with a RowDivider between lines.
 */
@Composable
internal fun LazyItemScope.CartEntriesSection(
    entries: List<CartEntryUi>,
    onQtyChange: (itemSeq: Int, qty: Int) -> Unit,
) {
    SectionCard {
        // Dividers go only between rows, so three entries get two dividers.
        entries.forEachIndexed { idx, ui ->
            if (idx > 0) RowDivider()
            Box(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each row's lambdas capture that row's itemSeq, so every edit reports the line it
                // came from.
                CartLineRow(
                    entry = ui,
                    onQtyChange = { qty -> onQtyChange(ui.itemSeq, qty) },
                    // Removing a line sets its quantity to 0
                    onRemove = { onQtyChange(ui.itemSeq, 0) },
                )
            }
        }
    }
}
