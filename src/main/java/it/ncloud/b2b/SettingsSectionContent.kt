/*
 * Wraps caller-supplied settings content in CardPadding, where SettingsCardPaddingContent just
 * invokes that lambda.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsSectionContent(
    private val settingsContent: @Composable () -> Unit
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        CardPadding { SettingsCardPaddingContent(settingsContent).invoke() }
    }
}
