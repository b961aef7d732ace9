/*
 * Renders a single-choice list of ship-to addresses in a scaffold whose bottom bar holds a start
 * button. The screen keeps no state of its own: it reads the options and the selected address
 * sequence from ShipToState and reports taps through callbacks, so the caller must update that
 * state before a new selection shows. Each row compares its addrSeq with the selected one to pick
 * a filled check or an empty radio icon. ShipToLabel draws the text part and is public, so it can
 * be used outside the row.
 */
package it.ncloud.b2b

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Pick a ship-to address. Pure UI: the options and the current selection come via [state];
 * it emits events upward ([onSelect], [onStart]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShipToScreen(state: ShipToState, onSelect: (Int) -> Unit, onStart: () -> Unit) {
    // The content padding that Scaffold passes to the list covers the top bar and this bottom bar,
    // so the last rows can scroll clear of the start button instead of sitting under it.
    Scaffold(
        topBar = { TopAppBar(title = { state.shipToTitle() }) },
        bottomBar = {
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The button is disabled while selectedAddrSeq is null, so onStart only fires once
                // some address is selected; with no options it stays disabled unless the state
                // already carries a selection.
                Button(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("shipTo.start"),
                    enabled = state.selectedAddrSeq != null,
                ) { Text(L.shipTo.startAction) }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The header is a list item, so it scrolls away with the options instead of staying
            // pinned.
            item { state.shipToHeader() }
            // Keys must be unique in a LazyColumn, so two options with the same addrSeq make
            // Compose throw; unique keys also keep each row's identity when the list changes.
            items(
                state.options,
                key = { it.addrSeq },
            ) { ui ->
                ShipToRow(ui = ui, selected = ui.addrSeq == state.selectedAddrSeq) { onSelect(ui.addrSeq) }
            }
            item {
            }
        }
    }
}

@Composable
private fun ShipToRow(ui: ShipToUi, selected: Boolean, onTap: () -> Unit) {
    // The whole row is the tap target, and the selected semantics flag reports the choice to
    // accessibility services and tests because the icon has no description; the tag for addrSeq 7
    // is "shipTo.7".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .semantics { this.selected = selected }
            .testTag("shipTo.${ui.addrSeq}")
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label whatever width is left after the 12dp spacer and the 24dp
        // icon, so long text wraps instead of pushing the icon out.
        ShipToLabel(ui, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // The icon is decorative only, and the selected state reaches accessibility through the
        // row semantics.
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        )
    }
}

/** Name (or a placeholder when it is empty) and, if present, the address line of a ship-to option. */
@Composable
fun ShipToLabel(option: ShipToUi, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ifEmpty swaps in the placeholder only for an empty string, so a name made of spaces
        // still shows blank.
        Text(
            text = option.name.ifEmpty { L.setup.noName },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Skipping the second Text when the address is empty also drops the 3dp gap, because
        // spacedBy only adds space between children that are present.
        if (option.addressLine.isNotEmpty()) {
            Text(
                text = option.addressLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
