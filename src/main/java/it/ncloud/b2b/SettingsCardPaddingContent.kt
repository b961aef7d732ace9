package it.ncloud.b2b

import androidx.compose.runtime.Composable

/**
 * Hosts the settings content inside CardPadding.
 */
internal class SettingsCardPaddingContent(
    private val settingsContent: @Composable () -> Unit
) {
    @Composable
    fun invoke() {
        settingsContent()
    }
}
