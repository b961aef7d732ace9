/*
 * Places the ship-to address list in a SectionCard as one lazy list item, passing the selection
 * callback on unchanged.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ShipToItemContent(
    private val state: MoreState,
    private val onSelectShipTo: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        SectionCard { ShipToSectionContent(state, onSelectShipTo).invoke(this) }
    }
}
