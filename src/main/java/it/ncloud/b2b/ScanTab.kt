/*
 * Turns each non-blank code from the scan screen into a call to model.scan and shows the result as
 * the latest outcome. The scan log shown on screen is rebuilt from model.scanLog, and the cart
 * total is read from model.cart. Opening the cart switches the model's tab to the catalog and then
 * runs onClose.
 */
package it.ncloud.b2b

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import it.ncloud.b2b.core.BarcodeResolver

/** Scan tab: scans codes through the model and shows the scan log. */
@Composable
fun ScanTab(model: AppModel, onClose: () -> Unit) {
    // Only the typed code uses rememberSaveable and so survives recreation; the last outcome and
    // counter reset.
    var query by rememberSaveable { mutableStateOf("") }
    var last by remember { mutableStateOf<ScanOutcomeUi?>(null) }
    // Goes up by one on each accepted scan (1, 2, 3…), so each outcome carries a distinct number
    // even when kind and message repeat.
    var seq by remember { mutableStateOf(0L) }

    // Keyed on the scanLog value, so the list is mapped again only when the model exposes a
    // different log.
    val log = remember(model.scanLog) { model.scanLog.map { it.toLogUi() } }
    ScanOrderScreen(
        state = ScanOrderState(
            manualCode = query,
            log = log,
            cartQty = model.cart.totalQty,
            cameraError = null,
            lastOutcome = last,
            onManualCodeChange = { query = it },
        ),
        onScan = { code ->
            if (code.isNotBlank()) {
                // Blank codes never reach here, so they leave both last and seq unchanged.
                val outcome = model.scan(code)
                seq += 1
                last = ScanOutcomeUi(
                    kind = when (outcome) {
                        is AppModel.ScanOutcome.Added -> ScanOutcomeUi.Kind.ADDED
                        is AppModel.ScanOutcome.NotFound -> ScanOutcomeUi.Kind.NOT_FOUND
                        is AppModel.ScanOutcome.NotOrderable -> ScanOutcomeUi.Kind.NOT_ORDERABLE
                    },
                    seq = seq,
                    message = when (outcome) {
                        is AppModel.ScanOutcome.Added -> null
                        is AppModel.ScanOutcome.NotFound -> L.scan.notFound(outcome.code)
                        is AppModel.ScanOutcome.NotOrderable -> L.scan.notOrderable(outcome.itemID)
                    },
                )
            }
        },
        onOpenCart = { model.tab = RootTab.CATALOG; onClose() },
        onClose = onClose,
    )
}

private fun AppModel.ScanEntry.toLogUi(): ScanLogUi = ScanLogUi(
    id = id,
    code = code,
    itemSeq = itemSeq,
    itemName = itemName,
    addedQty = addedQty,
    source = sourceLabel(source),
)

/** Label for a scan source; unrecognised sources fall back to their own text. */
private fun sourceLabel(source: Any?): String =
    when (source as? BarcodeResolver.Match.Source ?: BarcodeResolver.Match.Source.of(source?.toString() ?: "")) {
        BarcodeResolver.Match.Source.BARCODE -> L.scan.sourceBarcode
        BarcodeResolver.Match.Source.ITEM_ID -> L.scan.sourceItemId
        // When Source.of returns null, the raw text is shown, or an empty string when source is
        // null.
        null -> source?.toString() ?: ""
    }
