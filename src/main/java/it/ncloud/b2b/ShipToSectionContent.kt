/*
 * Renders one tappable row per ship-to option and marks the row whose addrSeq equals
 * state.shipToAddrSeq. A tap only reports that addrSeq through onSelectShipTo, so the check mark
 * moves only when a new state arrives. Each row also exposes its selected flag to semantics and a
 * test tag built from its addrSeq.
 */
package it.ncloud.b2b

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ShipToSectionContent(
    private val state: MoreState,
    private val onSelectShipTo: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // A divider precedes every row except the first, so three options give two dividers and an
        // empty list draws nothing.
        state.shipToOptions.forEachIndexed { index, ui ->
            if (index > 0) RowDivider()
            // Padding comes after clickable in the chain, so the padded area is also tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelectShipTo(ui.addrSeq) }
                    .semantics { selected = state.shipToAddrSeq == ui.addrSeq }
                    .testTag("more.shipTo.${ui.addrSeq}")
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weight 1 gives the label all width left over, keeping the check icon at the
                // trailing edge.
                ShipToLabel(ui, Modifier.weight(1f))
                // Check mark on the currently selected ship-to address
                if (state.shipToAddrSeq == ui.addrSeq) {
                    // No content description is set here, because the row's selected semantics
                    // already reports this state.
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
