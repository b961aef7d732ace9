package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps caller-supplied settings content, padded, in a SectionCard; the LazyItemScope receiver limits it to
 * lazy list items.
 */
internal class MoreScreenSettingsItem(
    private val settingsContent: @Composable () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard { SettingsSectionContent(settingsContent).invoke(this) }
    }
}
