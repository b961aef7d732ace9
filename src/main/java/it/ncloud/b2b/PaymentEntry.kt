package it.ncloud.b2b

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.stripe.android.paymentsheet.rememberPaymentSheet
import it.ncloud.b2b.tap.TapToPayProbe
import it.ncloud.b2b.tap.createTapToPayEngine
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * Paying one invoice: the methods the company offers, then card or ACH through Stripe's payment
 * sheet, the Tap to Pay device check, or photos of a check. A settled payment bumps the model's
 * close token, and the entry closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentEntry(model: AppModel, invoiceSeq: Int, invoiceNo: String, amount: BigDecimal, onClose: () -> Unit) {
    var method by rememberSaveable { mutableStateOf<PaymentMethodChoice?>(null) }
    val closeToken = model.paymentFlowCloseToken
    val openedToken = remember { closeToken }
    LaunchedEffect(closeToken) { if (closeToken != openedToken) onClose() }
    // An error from another method or invoice is not shown here.
    LaunchedEffect(method) { model.clearPaymentError() }
    BackHandler(enabled = method != null) { method = null }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L.payment.title) },
                navigationIcon = {
                    IconButton(
                        onClick = { if (method != null) method = null else onClose() },
                        modifier = Modifier.testTag("payment.back"),
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { pad ->
        val listModifier = Modifier.fillMaxSize().padding(pad).testTag("payment.list")
        val padding = PaddingValues(16.dp)
        val spacing = Arrangement.spacedBy(12.dp)
        when (val chosen = method) {
            null -> MethodList(model, invoiceNo, amount, listModifier) { method = it }
            PaymentMethodChoice.CARD, PaymentMethodChoice.ACH ->
                CardPaymentScreen(model, invoiceSeq, invoiceNo, amount, chosen, listModifier)
            PaymentMethodChoice.TAP -> {
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                val engine = remember { createTapToPayEngine() }
                val probe = remember { mutableStateOf<TapToPayProbe>(TapToPayProbe.NotBuilt) }
                val waiting = remember { mutableStateOf(false) }
                // The engine itself tells a refused permission (NeedsLocation) from the device's support.
                val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                    scope.launch { probeTapToPay(engine, context, probe) }
                }
                LazyColumn(listModifier, contentPadding = padding, verticalArrangement = spacing) {
                    PaymentSummaryItemsContent(invoiceNo, amount, probe, waiting, engine, askLocation).invoke(this)
                }
            }
            PaymentMethodChoice.CHECK -> {
                val scope = rememberCoroutineScope()
                val front = remember { mutableStateOf<ByteArray?>(null) }
                val back = remember { mutableStateOf<ByteArray?>(null) }
                val sending = remember { mutableStateOf(false) }
                var sent by remember { mutableStateOf(false) }
                val onSent: (ByteArray, ByteArray) -> Unit = { _, _ -> sent = true }
                LazyColumn(listModifier, contentPadding = padding, verticalArrangement = spacing) {
                    PaymentItemsContent(model, invoiceNo, amount, front, back, scope, invoiceSeq, onSent, sending).invoke(this)
                    if (sent) {
                        item {
                            NoticeLine(Icons.Filled.CheckCircle, L.payment.checkSentImage, MaterialTheme.colorScheme.primary, "check.sent")
                        }
                    }
                }
            }
        }
    }
}

/** The methods on offer: card and ACH as the company API allows, Tap to Pay, check photos. */
@Composable
private fun MethodList(
    model: AppModel,
    invoiceNo: String,
    amount: BigDecimal,
    modifier: Modifier,
    onChoose: (PaymentMethodChoice) -> Unit,
) {
    val options = model.paymentOptions
    val methods = listOfNotNull(
        MethodItem(Icons.Filled.CreditCard, L.payment.methodCard, null, "payment.method.card", PaymentMethodChoice.CARD)
            .takeIf { options.card },
        MethodItem(Icons.Filled.AccountBalance, L.payment.methodAch, L.payment.achNotice, "payment.method.ach", PaymentMethodChoice.ACH)
            .takeIf { options.ach },
        MethodItem(Icons.Filled.Contactless, L.payment.methodTap, null, "payment.method.tap", PaymentMethodChoice.TAP)
            .takeIf { TapToPay.isOffered() },
        MethodItem(Icons.Filled.PhotoCamera, L.payment.methodCheck, L.payment.checkNotice, "payment.method.check", PaymentMethodChoice.CHECK)
            .takeIf { options.check },
    )
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { InvoiceSummary(invoiceNo, amount) }
        item { SectionHeader(L.payment.chooseMethod) }
        if (methods.isEmpty()) {
            item { NoticeLine(Icons.Filled.Warning, L.payment.unavailable, MaterialTheme.colorScheme.error, "payment.unavailable") }
        }
        items(methods, key = { it.tag }) { m ->
            SectionCard(Modifier.clickable { onChoose(m.choice) }.testTag(m.tag)) {
                ListItem(
                    headlineContent = { Text(m.title) },
                    supportingContent = m.detail?.let { { Text(it) } },
                    leadingContent = { Icon(m.icon, contentDescription = null) },
                )
            }
        }
    }
}

/** Card or ACH: the sheet is made here and its result goes to [handlePaymentSheetResult]. */
@Composable
private fun CardPaymentScreen(
    model: AppModel,
    invoiceSeq: Int,
    invoiceNo: String,
    amount: BigDecimal,
    method: PaymentMethodChoice,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val working = remember { mutableStateOf(false) }
    val doneText = remember { mutableStateOf<String?>(null) }
    val sheet = rememberPaymentSheet(remember { PaymentSheetResultHandler(model, invoiceSeq, method, working, doneText) })
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = cardPaymentScreenInvoiceSummaryItem(invoiceNo, amount))
        model.paymentError?.let { item(content = cardPaymentScreenErrorNoticeItem(it)) }
        doneText.value?.let { item(content = cardPaymentScreenDoneNoticeItem(it)) }
        item(content = cardPaymentScreenPayButtonItem(scope, model, invoiceSeq, method, sheet, context, working, doneText))
    }
}
