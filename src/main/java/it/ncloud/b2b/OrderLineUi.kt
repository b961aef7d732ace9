package it.ncloud.b2b

import java.math.BigDecimal

/**
 * One order line for the widget list.
 *
 * Quantities and amounts are [BigDecimal] so fractional quantities and large
 * totals stay exact.
 */
data class OrderLineUi(
    val lineNo: Int,
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val qty: BigDecimal,
    val unitPrice: BigDecimal,
    val amount: BigDecimal,
    val eventSeq: Int = 0,
)
