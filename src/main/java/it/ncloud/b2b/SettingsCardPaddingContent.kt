package it.ncloud.b2b

import androidx.compose.runtime.Composable

/**
 * Adapts the settings content to the plain composable type that CardPadding takes.
 */
internal class SettingsCardPaddingContent(
    private val settingsContent: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        settingsContent()
    }
}
