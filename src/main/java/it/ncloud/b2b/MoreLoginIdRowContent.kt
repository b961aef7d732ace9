/*
 * Shows the login ID as a read-only row, with "-" when it is null.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable

internal class MoreLoginIdRowContent(
    private val state: MoreState
) {
    @Composable
    fun invoke() {
        ReadOnlyRow(L.more.loginId, state.loginID ?: "-")
    }
}
