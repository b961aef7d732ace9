package it.ncloud.b2b

import android.content.Context
import androidx.compose.runtime.MutableState
import it.ncloud.b2b.tap.TapToPayEngine
import it.ncloud.b2b.tap.TapToPayProbe

internal suspend fun probeTapToPay(
    engine: TapToPayEngine?,
    context: Context,
    probe: MutableState<TapToPayProbe>,
) {
    // Without an engine in this build, Tap to Pay is reported as not built.
    if (engine == null) {
        probe.value = TapToPayProbe.NotBuilt
        return
    }
    probe.value = engine.probe(context)
}
