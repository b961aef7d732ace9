/*
 * Defines the fixed set of root tabs and derives each tab's title, icon and test tag from the
 * constant itself. Title and icon are recomputed on each access through exhaustive when blocks, so
 * adding a constant will not compile until both give it a branch.
 */
package it.ncloud.b2b

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/** The 5 fixed primary tabs of the app shell. */
enum class RootTab {
    /**
     * Constant names feed testTag, so renaming a constant changes its tag; ORDERS yields
     * tab.orders.
     */
    HOME, ORDERS, CATALOG, LIBRARY, MORE;

    val title: String get() = when (this) {
        HOME -> L.tab.home
        ORDERS -> L.tab.orders
        CATALOG -> L.tab.catalog
        LIBRARY -> L.tab.library
        MORE -> L.tab.more
    }

    val icon: ImageVector get() = when (this) {
        HOME -> Icons.Filled.Home
        ORDERS -> Icons.Filled.History
        CATALOG -> Icons.Filled.LibraryAdd
        LIBRARY -> Icons.Filled.LibraryBooks
        MORE -> Icons.Filled.MoreHoriz
    }

    /** Stable tag for Compose UI tests (locale-independent). */
    val testTag: String get() = "tab.${name.lowercase()}"
}
