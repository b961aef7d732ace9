package it.ncloud.b2b.core

import java.math.BigDecimal

/** 로컬에 저장된 주문 상세 한 줄. [eventSeq] 는 저장된 FLRemark 다. */
data class OrderDetailLine(
    val lineNo: Int,
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val qty: BigDecimal,
    val unitPrice: BigDecimal,
    val amount: BigDecimal,
    val eventSeq: Int,
)
