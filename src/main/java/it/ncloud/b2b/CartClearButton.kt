/*
 * Renders a text button tagged "cart.clear" that calls onClear, enabled only while entries holds
 * at least one line.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Right slot: Clear all — disabled when the cart is empty. */
@Composable
internal fun RowScope.CartClearButton(
    entries: List<CartEntryUi>,
    onClear: () -> Unit,
) {
    // With zero entries the button is disabled, so onClear never fires on an empty cart.
    TextButton(
        onClick = onClear,
        modifier = Modifier.testTag("cart.clear"),
        enabled = entries.isNotEmpty(),
        content = { Text(L.cart.clearAll) },
    )
}
