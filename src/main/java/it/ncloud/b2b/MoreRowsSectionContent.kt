/*
 * Lays out four read-only rows that all read the same MoreState, in a fixed order: name, login ID,
 * terms, then ship method. A RowDivider sits between each pair, giving three dividers.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class MoreRowsSectionContent(
    private val state: MoreState
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        MoreRow { MoreNameRowContent(state).invoke() }
        RowDivider()
        MoreRow { MoreLoginIdRowContent(state).invoke() }
        RowDivider()
        MoreRow { MoreTermsRowContent(state).invoke() }
        RowDivider()
        MoreRow { MoreShipMethodRowContent(state).invoke() }
    }
}
