/*
 * Renders a full-width outlined button that checks whether tap-to-pay can be tried. With no engine
 * it writes the NotBuilt result straight into the shared probe state. Otherwise it asks for fine
 * location permission through a launcher supplied by the caller, and the launcher's registration
 * decides what happens with the answer.
 */
package it.ncloud.b2b

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.ncloud.b2b.tap.TapToPayEngine
import it.ncloud.b2b.tap.TapToPayProbe

internal class CheckButtonItem(
    private val engine: TapToPayEngine?,
    private val askLocation: ManagedActivityResultLauncher<String, Boolean>,
    private val probe: MutableState<TapToPayProbe>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        OutlinedButton(
            onClick = {
                if (engine == null) {
                    // Setting the shared probe here updates whatever reads it without showing any
                    // permission prompt.
                    probe.value = TapToPayProbe.NotBuilt
                } else {
                    askLocation.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("payment.tapCheck"),
        ) { Text(L.payment.tapCheck) }
    }
}
