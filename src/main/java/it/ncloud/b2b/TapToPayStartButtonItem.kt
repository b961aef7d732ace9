/*
 * Renders one lazy-list row with a full-width start button and a footer beneath it. Each click
 * flips the caller-owned waiting state, which the button label also reads, so the label follows
 * every toggle.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TapToPayStartButtonItem(
    waiting: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Read on each recomposition; when false the button is disabled, so the waiting state
        // cannot be toggled from here.
        val offered = TapToPay.isOffered()
        Button(
            onClick = { waiting.value = !waiting.value },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("payment.tapStart"),
            enabled = offered,
        ) {
            TapToPayStartButtonLabel(waiting)
        }
        PaymentSectionFooter("Stripe Terminal")
    }
}
