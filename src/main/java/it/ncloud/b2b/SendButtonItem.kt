/*
 * Renders the button that sends both check images for one invoice. It is enabled only when `front`
 * and `back` both hold bytes and no send is running. A click launches a coroutine in the caller's
 * scope that sets `sending`, calls `model.sendCheckImages`, then clears `sending`. On a true
 * result it passes the same two arrays to `onSent`. The three states belong to the caller, so
 * writes from other rows sharing them recompose this button.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendButtonItem(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val invoiceSeq: Int,
    private val onSent: (front: ByteArray, back: ByteArray) -> Unit,
    private val front: MutableState<ByteArray?>,
    private val back: MutableState<ByteArray?>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Derived on every recomposition; for example, front set and back null gives false, so the
        // button stays disabled.
        val ready = front.value != null && back.value != null
        val isSending = sending.value
        Button(
            onClick = remember(scope, model, invoiceSeq, onSent) {
                {
                    // Values are read again at click time because the remembered lambda outlives
                    // recompositions; local copies also allow the smart cast to non-null.
                    val f = front.value
                    val b = back.value
                    // If either image is missing at click time, the click does nothing.
                    if (f != null && b != null) {
                        scope.launch {
                            // Set before the suspending call so the next recomposition disables
                            // the button while the upload runs.
                            sending.value = true
                            val ok = model.sendCheckImages(f, b, invoiceSeq)
                            // Cleared whatever the result, so a false result re-enables the button
                            // for a retry.
                            sending.value = false
                            // `onSent` receives the arrays that were uploaded, even if the states
                            // changed during the send.
                            if (ok) onSent(f, b)
                        }
                    }
                }
            },
            enabled = ready && !isSending,
            modifier = Modifier.fillMaxWidth().testTag("check.send"),
        ) {
            // Shows a spinner in place of the send icon while a send is running.
            if (sending.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                L.payment.checkSend,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
