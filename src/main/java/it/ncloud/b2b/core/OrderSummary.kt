/*
 * Describes one order for listing, with status, date string, PO number, line count and total; id
 * mirrors seq.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal

data class OrderSummary(
    val seq: Int,
    val orderID: String?,
    val status: OrderStatus,
    val orderDateStr: String,
    val poNumber: String,
    val lineCount: Int,
    val total: BigDecimal,
    val sentAt: String?,
    val confirmedOnServer: Boolean = false,
) { val id: Int get() = seq }
