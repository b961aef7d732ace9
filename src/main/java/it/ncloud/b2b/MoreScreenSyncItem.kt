/*
 * Builds the sync and image-cache section of a lazy list as one SectionCard with dividers between
 * its parts: a sync-now action row, a read-only row with the current image cache size, and a
 * button that clears that cache. Both actions are passed-in callbacks. The size shown comes from
 * the given MoreState.
 */
package it.ncloud.b2b

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class MoreScreenSyncItem(
    private val onSyncNow: () -> Unit,
    private val onClearImageCache: () -> Unit,
    private val context: Context,
    private val state: MoreState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard {
            HomeActionRow(Icons.Filled.Refresh, L.action.syncNow, onClick = onSyncNow)
            RowDivider()
            MoreRow {
                // formatFileSize turns the raw byte count from state into readable text, using the
                // context for the locale and the units.
                ReadOnlyRow(
                    L.more.imageCache,
                    Formatter.formatFileSize(context, state.imageCacheBytes),
                )
            }
            RowDivider()
            TextButton(
                onClick = onClearImageCache,
                modifier = Modifier.padding(horizontal = 8.dp).testTag("more.clearImageCache"),
            ) { Text(L.action.clearImageCache, style = MaterialTheme.typography.labelMedium) }
        }
    }
}
