package it.ncloud.b2b

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class MoreRowsSectionContent(
    private val state: MoreState
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Rows always appear as name, login ID, terms, ship method, with dividers only between
        // rows.
        MoreRow(MoreNameRowContent(state))
        RowDivider()
        MoreRow(MoreLoginIdRowContent(state))
        RowDivider()
        MoreRow(MoreTermsRowContent(state))
        RowDivider()
        MoreRow(MoreShipMethodRowContent(state))
    }
}
