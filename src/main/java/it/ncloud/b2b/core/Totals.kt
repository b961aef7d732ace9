package it.ncloud.b2b.core

import java.math.BigDecimal

/** 총액 — 소계 + 세액 + 총액. */
data class Totals(
    val subtotal: BigDecimal,
    val tax: BigDecimal,
    val total: BigDecimal,
)
