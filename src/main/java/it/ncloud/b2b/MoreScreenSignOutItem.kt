/*
 * Renders one sign-out action as a full-width text button inside a SectionCard, used as a lazy
 * list item. Tapping it calls the supplied callback directly, with no confirmation step.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class MoreScreenSignOutItem(
    private val onSignOut: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard {
            // The "more.signOut" test tag lets UI tests find and click this button.
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("more.signOut"),
            ) {
                Text(
                    L.auth.signOut,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
