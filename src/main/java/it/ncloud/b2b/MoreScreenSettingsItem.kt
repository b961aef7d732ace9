package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps caller-supplied settings content in a SectionCard; the LazyItemScope receiver limits it to
 * lazy list items.
 */
private class MoreScreenSettingsItem(
    private val settingsContent: @Composable () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard {
            settingsContent()
        }
    }
}
