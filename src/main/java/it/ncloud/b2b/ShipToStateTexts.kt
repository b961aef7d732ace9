/*
 * Draws the ship-to screen's title naming the state's customer, and the muted note above the
 * ship-to options, as ShipToState extensions.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The ship-to screen's title, naming the customer. */
@Composable
internal fun ShipToState.shipToTitle() {
    Text(L.setup.shiptoTitle(customerName))
}

/** The note above the ship-to options. */
@Composable
internal fun ShipToState.shipToHeader() {
    // Bottom padding separates the note from the options below it.
    Text(
        L.setup.shiptoNote,
        modifier = Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
