package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.PricingOutput
import it.ncloud.b2b.core.getMoneyString
import java.math.BigDecimal

/**
 * The cart: its lines with pack-step quantities, the quantity-limit violations and the totals of
 * the last pricing; [onQtyChange] receives an itemSeq and its new quantity (0 removes the line).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(
    entries: List<CartEntryUi>,
    pricing: PricingOutput?,
    onQtyChange: (Int, Int) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L.cart.title) },
                navigationIcon = { CartCloseButton(onBack) },
                actions = { CartClearButton(entries, onClear) },
            )
        },
        bottomBar = {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer) {
                Button(
                    onClick = onConfirm,
                    enabled = entries.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).testTag("cart.confirm"),
                ) { Text(L.action.reviewOrder) }
            }
        },
    ) { padding ->
        if (entries.isEmpty()) {
            Box(Modifier.padding(padding)) { ContentUnavailable(L.cart.empty, Icons.Filled.ShoppingCart, L.cart.emptyHint) }
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("cart.list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CartEntriesHeader(entries) }
            item { CartEntriesSection(entries, onQtyChange) }
            val violations = pricing?.violations.orEmpty()
            if (violations.isNotEmpty()) {
                item {
                    Column(Modifier.testTag("cart.violations"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SectionLabel(L.cart.qtyViolations)
                        violations.forEach { v ->
                            val name = entries.firstOrNull { it.itemSeq == v.itemSeq }?.itemName ?: v.code
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Warning, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
                                Text(
                                    L.cart.qtyViolationLine(name, getMoneyString(v.maxQty)),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        Text(L.cart.qtyViolationNote, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            pricing?.totals?.let { totals ->
                item {
                    SectionLabel(L.cart.amounts)
                    SectionCard(Modifier.testTag("cart.totals")) {
                        CardPadding {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                TotalLine(L.cart.subtotal, totals.subtotal, "cart.subtotal")
                                TotalLine(L.cart.tax, totals.tax, "cart.tax")
                                TotalLine(L.cart.total, totals.total, "cart.total", emphasized = true)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TotalLine(label: String, amount: BigDecimal, tag: String, emphasized: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        val weight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal
        Text(label, fontWeight = weight)
        Text(amount.currencyText, Modifier.testTag(tag), fontWeight = weight)
    }
}

/** One cart line: image, name and code, a remove button, the pack-step quantity and the amount. */
@Composable
fun CartLineRow(entry: CartEntryUi, onQtyChange: (Int) -> Unit, onRemove: () -> Unit) {
    Column(Modifier.fillMaxWidth().testTag("cart.line.${entry.itemSeq}"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ItemImage(entry.itemSeq, size = 48.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(entry.itemName, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "${entry.itemID} · ${entry.unitPrice.currencyText}",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onRemove, modifier = Modifier.testTag("cart.remove.${entry.itemSeq}")) {
                Icon(Icons.Filled.Delete, L.action.delete)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PackQtyField(packSize = entry.packCount, quantity = entry.qty, onChange = onQtyChange)
            entry.lineAmount?.let {
                Text(
                    it.currencyText,
                    Modifier.weight(1f).testTag("cart.amount.${entry.itemSeq}"),
                    textAlign = TextAlign.End,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
