/*
 * Draws the contactless guide as a centred column, with a large contactless icon above an
 * instruction text, and both change look on one waiting flag. While waiting, the icon takes the
 * primary tint and the text shows the hold prompt in onSurface. Otherwise the icon is
 * outline-coloured and the text shows the notice in the muted onSurfaceVariant.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class WaitingIconContent(
    private val waiting: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The delegated read subscribes this composable to the state, so changing waiting
        // elsewhere recomposes both the icon and the text.
        val isWaiting by waiting
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon is decorative: a null contentDescription gives it no spoken label, and the
            // text below carries the meaning.
            Icon(
                Icons.Filled.Contactless,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = if (isWaiting) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outline,
            )
            Text(
                if (isWaiting) L.payment.tapHold else L.payment.tapNotice,
                modifier = Modifier.testTag("payment.tapGuide"),
                color = if (isWaiting) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
