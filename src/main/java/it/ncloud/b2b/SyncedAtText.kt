/*
 * Shows the last-sync time as small text in the theme's onSurfaceVariant colour. The sentence
 * comes from L.home.syncedAt, which receives the already formatted time string.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SyncedAtText(at: String) {
    Text(
        text = L.home.syncedAt(at),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
