/*
 * Shows a root tab's title on a single line and cuts overflowing text with an ellipsis, so long
 * titles never wrap.
 */
package it.ncloud.b2b

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class RootTabTitleItem(
    private val tab: RootTab,
) {
    @Composable
    operator fun invoke() {
        Text(
            tab.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
