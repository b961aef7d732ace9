/*
 * Bundles an order's sequence number, ID, duplicate flag and any warnings.
 */
package it.ncloud.b2b.core

data class OrderReceipt(
    val orderSeq: Int,
    val orderID: String,
    val isDuplicate: Boolean = false,
    val warnings: List<OrderWarning> = emptyList(),
)
