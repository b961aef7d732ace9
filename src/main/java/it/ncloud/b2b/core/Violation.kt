package it.ncloud.b2b.core

import java.math.BigDecimal

/** 한도 위반 품목. */
data class Violation(
    val itemSeq: Int,
    val code: String,
    val maxQty: BigDecimal, // 한도
)
