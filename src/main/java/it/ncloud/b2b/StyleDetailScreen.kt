/*
 * Compose UI for entering order quantities, either on a list screen for a style or on a screen for
 * a single item. Both screens wrap rows drawn by ItemQtyRow in a Scaffold that has a back button
 * and a cart bar. A quantity change travels up from PackQtyField through the row's single-argument
 * callback, and each screen widens it to (itemSeq, qty) for its caller. Each row chooses how to
 * show its price, shows at most one of three badge kinds, and keeps its own zoom-dialog flag.
 * AutoShrinkText shrinks long names in 5% steps through a loop of layout callbacks.
 */
package it.ncloud.b2b

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.getMoneyString
import java.math.BigDecimal
import kotlin.math.max

/**
 * Shows the title both in the top bar and as the first list entry. Rows are keyed by itemSeq, so a
 * row's remembered state stays with its item when the list changes, and LazyColumn does not accept
 * duplicate itemSeq values as keys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StyleDetailScreen(
    state: StyleDetailState,
    onQtyChange: (Int, Int) -> Unit,
    onBack: () -> Unit,
    onOpenCart: () -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.title) },
                navigationIcon = { BackButton(onBack) },
            )
        },
        bottomBar = { CartBar(state.cartLineCount, state.cartTotalText, onOpenCart) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Text(state.title, style = MaterialTheme.typography.titleMedium) }
            items(state.rows, key = { it.itemSeq }) { row ->
                ItemQtyRow(
                    row = row,
                    onQtyChange = { q -> onQtyChange(row.itemSeq, q) },
                )
            }
            // An empty text as the last entry adds one line of height, plus the 8 dp spacing,
            // below the final row.
            item { Text("") }
        }
    }
}

@Composable
private fun CartBar(cartLineCount: Int, cartTotalText: String, onOpenCart: () -> Unit) {
    // Returning before anything is emitted leaves the bottom bar with no height, so the bar
    // appears only once the cart holds at least one line; zero and negative counts both hide it.
    if (cartLineCount <= 0) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("qty.cartBar"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                L.cart.bar(cartLineCount, cartTotalText),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onOpenCart, modifier = Modifier.testTag("qty.openCart")) { Text(L.cart.open) }
        }
    }
}

/**
 * The same scaffold as the list screen, but with one row in a plain Column and the item name as
 * the top bar title instead of a style title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemQtyScreen(
    state: ItemQtyState,
    onQtyChange: (Int, Int) -> Unit,
    onBack: () -> Unit,
    onOpenCart: () -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.row.itemName) },
                navigationIcon = { BackButton(onBack) },
            )
        },
        bottomBar = { CartBar(state.cartLineCount, state.cartTotalText, onOpenCart) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ItemQtyRow(
                row = state.row,
                onQtyChange = { q -> onQtyChange(state.row.itemSeq, q) },
            )
        }
    }
}

@Composable
fun ItemQtyRow(
    row: ItemQtyRowUi,
    showPromo: Boolean = true,
    onQtyChange: (Int) -> Unit,
) {
    // The flag is keyed by itemSeq, so a composition slot that is reused for a different item
    // starts with its dialog closed.
    var expanded by remember(row.itemSeq) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val imageDescription = L.catalog.zoomImage(row.itemName)
            // The whole thumbnail, including the fullscreen hint icon, is one click target that
            // opens the zoom dialog. The icon has no description of its own because this Box
            // carries it.
            Box(
                modifier = Modifier
                    .clickable { expanded = true }
                    .semantics { contentDescription = imageDescription }
                    .testTag("item.zoom.${row.itemSeq}"),
                contentAlignment = Alignment.BottomEnd,
            ) {
                ItemImage(row.itemSeq, size = 88.dp, loadFull = false)
                Box(
                    modifier = Modifier
                        .padding(4.dp)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f), CircleShape)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = null, modifier = Modifier.size(14.dp))
                }
            }

            // The weight lets this column take the width left over after the 88 dp image and the
            // price label, and that width is what AutoShrinkText measures against.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                AutoShrinkText(
                    text = row.itemName,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    minScale = 0.75f,
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = row.itemID,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Stock is shown only when it is above zero; zero or negative stock hides the
                    // text.
                    if (row.stockQty > BigDecimal.ZERO) {
                        Text(
                            text = L.catalog.stock(getMoneyString(row.stockQty)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            PriceLabel(row)
        }

        // Rows that cannot be ordered get no quantity field; their price label shows the no-price
        // warning instead.
        if (row.isOrderable) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PackQtyField(
                    packSize = row.packCount,
                    quantity = row.qty,
                    onChange = onQtyChange,
                )
                // The line amount appears only when it is non-null and the quantity is positive,
                // so a quantity of 0 shows the field alone. The weight pushes the amount to the
                // right edge.
                row.lineAmount?.takeIf { row.qty > 0 }?.let {
                    Text(
                        text = it.currencyText,
                        modifier = Modifier.weight(1f).testTag("item.amount.${row.itemSeq}"),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodyMedium.tabularDigits(),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        val maxQty = row.maxQty
        val discount = row.discountBadge()
        // The branch order sets priority: a quantity limit hides any discount, and a discount
        // hides any promo. For example, a row with maxQty set and an applied tier price shows only
        // the red limit warning.
        when {
            maxQty != null -> BadgeLine(
                icon = Icons.Filled.Warning,
                text = L.catalog.qtyLimit(getMoneyString(maxQty)),
                color = MaterialTheme.colorScheme.error,
                testTag = "qty.limit.${row.itemSeq}",
            )
            discount != null -> BadgeLine(
                icon = Icons.Filled.LocalOffer,
                text = discount,
                color = discountColor,
                testTag = "qty.discount.${row.itemSeq}",
            )
            showPromo && row.promoPrice != null -> Column(
                modifier = Modifier.testTag("catalog.promo.${row.itemSeq}"),
            ) {
                BadgeLine(
                    icon = Icons.Filled.LocalOffer,
                    text = if (row.promoIsMet) {
                        L.home.promoApplied
                    } else {
                        L.home.promoWillBe(row.promoPrice.currencyText)
                    },
                    color = MaterialTheme.colorScheme.primary,
                    testTag = null,
                )
                // The 20 dp indent equals the 14 dp icon plus the 6 dp spacing in BadgeLine, so
                // the condition lines up under the badge text.
                row.promoCondition?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(start = 20.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The dialog is composed after the row's Column and closes by clearing the same flag the
    // thumbnail click set.
    if (expanded) {
        ItemImageZoomDialog(
            itemSeq = row.itemSeq,
            title = row.itemID,
            itemName = row.itemName,
            onClose = { expanded = false },
        )
    }
}

/**
 * Picks one of three layouts: a no-price warning for rows that cannot be ordered, a struck-through
 * unit price over the applied price, or the plain unit price. All three carry the same item.price
 * test tag.
 */
@Composable
private fun PriceLabel(ui: ItemQtyRowUi) {
    val applied = ui.appliedUnitPrice
    if (!ui.isOrderable) {
        Row(
            modifier = Modifier.testTag("item.price.${ui.itemSeq}"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.HelpOutline, contentDescription = null, modifier = Modifier.size(14.dp), tint = warningColor)
            Text(
                text = L.catalog.noPrice,
                color = warningColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else if (applied != null && ui.hasAppliedPrice) {
        // Needs both a non-null applied price and the hasAppliedPrice flag; if either is missing,
        // the row falls through to the plain unit price.
        Column(
            modifier = Modifier.testTag("item.price.${ui.itemSeq}"),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = ui.unitPrice.currencyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textDecoration = TextDecoration.LineThrough,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = applied.currencyText,
                color = discountColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium.tabularDigits(),
            )
        }
    } else {
        Text(
            text = ui.unitPrice.currencyText,
            modifier = Modifier.testTag("item.price.${ui.itemSeq}"),
            style = MaterialTheme.typography.bodyMedium.tabularDigits(),
        )
    }
}

@Composable
internal fun BackButton(onBack: () -> Unit) {
    // Both screens use this as the navigation icon: a text button with the done label, tagged
    // qty.save, that calls onBack.
    TextButton(onClick = onBack, modifier = Modifier.testTag("qty.save")) { Text(L.action.done) }
}

@Composable
private fun BadgeLine(
    icon: ImageVector,
    text: String,
    color: Color,
    testTag: String?,
) {
    // A null tag leaves the modifier bare; the promo badge passes null because its enclosing
    // Column already carries the promo tag.
    val modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(text = text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The OpenType tnum feature gives every digit the same width, so prices and amounts line up and
 * keep their width as values change.
 */
private fun TextStyle.tabularDigits(): TextStyle =
    copy(fontFeatureSettings = "tnum")

// Lighter green on dark backgrounds, darker green on light ones.
private val discountColor: Color
    @Composable get() {
        val background = MaterialTheme.colorScheme.background
        // Weighted brightness of the background, with weights summing to 1 and a threshold of 0.5.
        // Black gives 0 and the light green; white gives 1.0 and the dark green; mid grey at 0.5
        // in every channel is not below 0.5, so it also gets the dark green.
        return if (background.red * 0.299 + background.green * 0.587 + background.blue * 0.114 < 0.5) {
            Color(0xFF81C784)
        } else {
            Color(0xFF2E7D32)
        }
    }

private fun ItemQtyRowUi.discountBadge(): String? {
    // No badge without an applied price; only appliedType 11 and 12 produce text. Each uses the
    // tier form with flRemark when it is positive and the generic form otherwise.
    if (!hasAppliedPrice) return null
    return when (appliedType) {
        11 -> if (flRemark > 0) {
            L.catalog.tierPrice(flRemark)
        } else {
            L.catalog.qtyTier
        }
        12 -> if (flRemark > 0) {
            L.catalog.tierDiscount(flRemark)
        } else {
            L.catalog.qtyDiscount
        }
        else -> null
    }
}

@Composable
fun AutoShrinkText(
    text: String,
    style: TextStyle,
    maxLines: Int,
    minScale: Float,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    // Both state values are keyed by text, so a new string starts again at full size with no width
    // recorded.
    var scale by remember(text) { mutableStateOf(1f) }
    // A width of -1 can never match a constraint width, so the first layout always takes the width
    // branch.
    var lastWidth by remember(text) { mutableStateOf(-1) }
    // Font size and line height are scaled together so that line spacing keeps its ratio to the
    // glyphs.
    val adjusted = style.copy(
        fontSize = style.fontSize * scale,
        lineHeight = style.lineHeight * scale,
    )

    Text(
        text = text,
        modifier = modifier,
        style = adjusted,
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout ->
            // A new width restarts at full size; otherwise shrink step by step while the text overflows.
            val width = layout.layoutInput.constraints.maxWidth
            when {
                // This branch wins over the overflow check. At full size the reset would change no
                // state and start no relayout, so an overflowing text takes its first shrink here.
                width != lastWidth -> {
                    lastWidth = width
                    // If the width changes after the text has shrunk, the scale goes back to 1,
                    // and later passes at the same width shrink it again from there.
                    scale = if (scale == 1f && layout.hasVisualOverflow) max(minScale, scale - 0.05f) else 1f
                }
                // With minScale 0.75, an overflowing name goes 1.0, 0.95, 0.90, 0.85, 0.80, 0.75
                // over successive layouts and then stops; max keeps float error from going under
                // the floor, and the ellipsis handles any text that still overflows.
                layout.hasVisualOverflow && scale > minScale -> {
                    scale = max(minScale, scale - 0.05f)
                }
            }
        },
    )
}
