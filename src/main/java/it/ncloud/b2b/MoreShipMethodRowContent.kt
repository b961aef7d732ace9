/*
 * Shows the state's ship method name as a read-only labelled row.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable

internal class MoreShipMethodRowContent(
    private val state: MoreState
) {
    @Composable
    fun invoke() {
        ReadOnlyRow(L.more.shipMethod, state.shipMethodName)
    }
}
