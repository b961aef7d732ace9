/*
 * Shows the back-of-check row through CheckSide and stores any picked image bytes in the shared
 * `back` state.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BackCheckItem(
    private val back: MutableState<ByteArray?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Writing `back.value` recomposes every reader of that state, including this row's
        // preview.
        CheckSide(
            side = L.payment.checkBack,
            addPrompt = L.payment.checkAddBack,
            tag = "check.back",
            image = back.value,
            onPick = remember { { bytes: ByteArray -> back.value = bytes } },
        )
    }
}
