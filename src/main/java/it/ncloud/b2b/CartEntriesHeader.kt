package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Section header showing the number of lines in the cart. */
@Composable
internal fun LazyItemScope.CartEntriesHeader(entries: List<CartEntryUi>) {
    // The count is entries.size, so it counts lines, not summed quantities.
    SectionLabel(L.cart.lines(entries.size))
}
