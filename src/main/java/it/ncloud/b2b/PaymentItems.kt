package it.ncloud.b2b

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import it.ncloud.b2b.tap.TapToPayEngine
import it.ncloud.b2b.tap.TapToPayProbe
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * The pay-by-check list: the invoice, both sides of the check, the last error and the send button.
 * The states are the front image, the back image and the sending flag; [callback] gets both images
 * once they are sent.
 */
internal fun addPaymentItems(
    model: AppModel,
    invoiceNo: String,
    amount: BigDecimal,
    front: MutableState<ByteArray?>,
    back: MutableState<ByteArray?>,
    scope: CoroutineScope,
    invoiceSeq: Int,
    callback: (ByteArray, ByteArray) -> Unit,
    sending: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    listScope.item { InvoiceSummaryItem(invoiceNo, amount).invoke(this) }
    listScope.item {
        NoticeLine(Icons.Filled.Info, L.payment.checkNotice, MaterialTheme.colorScheme.onSurfaceVariant, "check.notice")
    }
    listScope.item { with(FrontCheckItem(front)) { Content() } }
    listScope.item { with(BackCheckItem(back)) { Content() } }
    model.paymentError?.let { message -> listScope.item { with(ErrorNoticeItem(message)) { Content() } } }
    listScope.item { with(SendButtonItem(scope, model, invoiceSeq, callback, front, back, sending)) { Content() } }
}

/**
 * The Tap to Pay list: the invoice, the waiting card, the device check with its result, and the
 * start button. The states are the probe result and the waiting flag; [launcher] asks for the
 * location permission before the probe.
 */
internal fun addPaymentSummaryItems(
    invoiceNo: String,
    amount: BigDecimal,
    probe: MutableState<TapToPayProbe>,
    waiting: MutableState<Boolean>,
    engine: TapToPayEngine,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    listScope: LazyListScope,
) {
    listScope.item { InvoiceSummaryItem(invoiceNo, amount).invoke(this) }
    listScope.item { SectionItem(waiting).invoke(this) }
    listScope.item { CheckButtonItem(engine, launcher, probe).invoke(this) }
    listScope.item { ProbeNoticeItem(probe.value).invoke(this) }
    listScope.item { TapToPayStartButtonItem(waiting) }
}
