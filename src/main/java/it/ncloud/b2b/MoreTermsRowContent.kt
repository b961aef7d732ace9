/*
 * Shows the state's terms name as a read-only labelled row.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable

internal class MoreTermsRowContent(
    private val state: MoreState
) {
    @Composable
    fun invoke() {
        ReadOnlyRow(L.more.terms, state.termsName)
    }
}
