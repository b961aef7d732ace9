/*
 * Display row for one cart line, where lineAmount stays null unless an amount is given.
 */
package it.ncloud.b2b

import java.math.BigDecimal

data class CartEntryUi(
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val packCount: Int,
    val qty: Int,
    val unitPrice: BigDecimal,
    /** 라인 금액. 값이 없으면 null. */
    val lineAmount: BigDecimal? = null,
)
