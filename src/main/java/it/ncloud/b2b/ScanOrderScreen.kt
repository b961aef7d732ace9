/*
 * Composes the scan-to-order screen from a scanner pane, a manual code entry row and a log of the
 * items added so far. All of its data comes in through a ScanOrderState, and every code, camera or
 * typed, leaves through the single onScan callback. The state's lastOutcome drives both the
 * failure banner and ScanHaptics. Manual entry reads and clears state.manualCode through the
 * state's own change callback and refocuses the field, so codes can be entered back to back.
 */
package it.ncloud.b2b

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The scan-to-order surface: the camera scanner and a manual-code field sit above
 * the list of what has been added so far.
 *
 * Every code, scanned or typed, is handed to [onScan]. A failed outcome other than
 * ADDED is shown as a line under the scanner. The code field clears after every
 * entry so a batch can be typed or wedged in without clearing it by hand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanOrderScreen(
    state: ScanOrderState,
    onScan: (String) -> Unit,
    onClose: () -> Unit,
    onOpenCart: () -> Unit,
) {
    // Kept across recompositions so the submit path can return focus to the same field after each
    // entry.
    val focusRequester = remember { FocusRequester() }
    // Runs on every composition, but the feedback itself only fires when the outcome's sequence
    // changes.
    ScanHaptics(state.lastOutcome)

    // Shared by the Add button, the keyboard's Done action and hardware Enter.
    // The field is cleared and refocused before the code is handed to `onScan`.
    val submitManual = remember(state, onScan) {
        {
            // The code is copied to a local first: clearing the field through the state would
            // otherwise lose the value before onScan reads it.
            val code = state.manualCode
            state.onManualCodeChange("")
            focusRequester.requestFocus()
            onScan(code)
        }
    }

    // The cart action is disabled while the cart is empty, and its label is built from cartQty.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L.scan.title) },
                navigationIcon = {
                    TextButton(onClick = onClose) { Text(L.common.close) }
                },
                actions = {
                    TextButton(
                        onClick = onOpenCart,
                        modifier = Modifier.testTag("scan.cart"),
                        enabled = !state.isCartEmpty(),
                    ) {
                        // No content description, because the text label next to it already names
                        // the action.
                        Icon(Icons.Filled.ShoppingCart, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text(L.scan.cart(state.cartQty))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Camera scanner, or its error state when the camera is unavailable.
            BarcodeScannerPane(state.cameraError, onScan)

            // Per-scan failure line: shown for any outcome other than ADDED.
            val failure = state.lastOutcome
                ?.takeIf { it.kind != ScanOutcomeUi.Kind.ADDED }
                ?.message
            // A non-ADDED outcome with a null message shows no banner. When the banner appears or
            // goes away, the entry row and the list below it move.
            failure?.let {
                Row(
                    Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTag("scan.failure"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.ErrorOutline, null, Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // -- Manual code field. Typed codes and keyboard-wedge scanners both enter here.
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative only, so it has no content description.
                Icon(Icons.Filled.QrCode, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = state.manualCode,
                    onValueChange = state.onManualCodeChange,
                    modifier = Modifier.weight(1f)
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { event ->
                            when {
                                // Keys other than Enter return false, so typed characters reach
                                // the field. For a wedge scanner sending "AB12" and then Enter,
                                // the four characters are typed and the Enter key-down submits
                                // "AB12". Both the key-down and the key-up are consumed, so the
                                // press submits once and the Enter never reaches the field.
                                event.key != Key.Enter && event.key != Key.NumPadEnter -> false
                                else -> {
                                    if (event.type == KeyEventType.KeyDown) submitManual()
                                    true
                                }
                            }
                        }
                        .testTag("scan.manual"),
                    placeholder = { Text(L.scan.entryPlaceholder) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrect = false,
                        imeAction = ImeAction.Done,
                    ),
                    // Enter on a hardware keyboard and the keyboard's Done run the
                    // same submission.
                    keyboardActions = KeyboardActions(onDone = { submitManual() }),
                )
                // The Add button only exists while there is text to submit.
                if (state.manualCode.isNotEmpty()) {
                    FilledTonalButton(
                        onClick = submitManual,
                        modifier = Modifier.testTag("scan.add"),
                    ) { Text(L.scan.entryAdd) }
                }
            }

            // ── What has been added ────────────────────────────────────────────
            ScannedList(state.log, Modifier.weight(1f))
        }
    }
}

/**
 * Shows a centered empty-state prompt when the log is empty. Otherwise it shows a scrolling list
 * that starts with a count header, followed by one row per log entry.
 */
@Composable
private fun ScannedList(log: List<ScanLogUi>, modifier: Modifier = Modifier) {
    if (log.isEmpty()) {
        // Nothing scanned yet: explain how to start.
        Column(
            modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            // Decorative only; the title and hint below carry the meaning.
            Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(L.scan.aim, style = MaterialTheme.typography.titleMedium)
            Text(
                L.scan.aimHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The early return keeps the LazyColumn out of the composition while there is nothing to
        // list.
        return
    }

    LazyColumn(
        modifier.fillMaxSize().testTag("scan.log"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header is an item of the LazyColumn, so it scrolls together with the rows.
        item {
            Text(
                L.scan.addedCount(log.size),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Rows are keyed by entry id, so they keep their identity when the log changes. Ids must
        // be distinct within the log, because LazyColumn rejects duplicate keys.
        items(log.size, key = { log[it].id }) { index -> ScanLogRow(log[index]) }
    }
}

/** One scanned entry, with the quantity it added to the cart. */
@Composable
private fun ScanLogRow(row: ScanLogUi) {
    // The thumbnail and the quantity keep their widths, and the weighted text column takes the
    // space between them.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tag carries the item's sequence number, so tests can find a specific thumbnail. Two
        // entries for the same item share one tag.
        ItemImage(
            itemSeq = row.itemSeq,
            modifier = Modifier.testTag("scan.thumb.${row.itemSeq}"),
            size = 40.dp,
            cornerRadius = 6.dp,
        )
        Column(Modifier.weight(1f)) {
            // Limited to one ellipsized line, so a long name cannot push the quantity off the row.
            Text(row.itemName, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                // The code as it arrived, and the source that identified it.
                "${row.code} · ${row.source}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The "tnum" feature selects tabular figures, so quantities such as +1 and +12 line up
        // from row to row.
        Text(
            "+${row.addedQty}",
            style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
            fontWeight = FontWeight.SemiBold,
            color = addedColor,
            modifier = Modifier.testTag("scan.addedQty"),
        )
    }
}

/**
 * Haptic feedback for each scan outcome. Keyed on the outcome's sequence so the
 * same failure twice in a row still buzzes.
 */
@Composable
private fun ScanHaptics(outcome: ScanOutcomeUi?) {
    // Read during composition, because the LaunchedEffect body is a coroutine and cannot read
    // composition locals.
    val haptics = LocalHapticFeedback.current
    // When the sequence becomes null, the effect restarts and the null branch does nothing.
    // Recompositions that keep the same sequence do not restart it.
    LaunchedEffect(outcome?.seq) {
        when (outcome?.kind) {
            null -> Unit
            // A light tick confirms a successful add. Both failure kinds share the stronger
            // long-press pulse.
            ScanOutcomeUi.Kind.ADDED -> haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            ScanOutcomeUi.Kind.NOT_FOUND,
            ScanOutcomeUi.Kind.NOT_ORDERABLE -> haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}

/** Green for added quantities: a lighter shade on dark backgrounds, a darker one on light. */
private val addedColor: Color
    /**
     * Luminance runs from 0 (black) to 1 (white). A black background (0) is below 0.5 and gets the
     * lighter green; a white background (1) gets the darker green. The getter is composable, so
     * the color follows the current theme.
     */
    @Composable get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
        Color(0xFF81C784)
    } else {
        Color(0xFF2E7D32)
    }
