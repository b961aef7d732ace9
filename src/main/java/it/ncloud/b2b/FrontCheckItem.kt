/*
 * Shows the front-of-check row through CheckSide and stores any picked image bytes in the shared
 * `front` state.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FrontCheckItem(
    private val front: MutableState<ByteArray?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Writing `front.value` recomposes every reader of that state, including this row's
        // preview.
        CheckSide(
            side = L.payment.checkFront,
            addPrompt = L.payment.checkAddFront,
            tag = "check.front",
            image = front.value,
            onPick = remember { { bytes: ByteArray -> front.value = bytes } },
        )
    }
}
