/*
 * Shows state.customerName as a read-only row under the customer label.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable

@Composable
internal fun MoreCustomerRow(state: MoreState) {
    ReadOnlyRow(L.home.customer, state.customerName)
}
