/*
 * Draws a root tab's icon inside a BadgedBox and shows the count as a number badge only when it is
 * above zero. A zero or negative count shows no badge.
 */
package it.ncloud.b2b

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RootTabBadgeItem(
    private val badge: Int,
    private val tab: RootTab,
) {
    @Composable
    operator fun invoke() {
        BadgedBox(badge = { if (badge > 0) Badge { Text("$badge") } }) {
            Icon(tab.icon, contentDescription = null)
        }
    }
}
