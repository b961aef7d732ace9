package it.ncloud.b2b.core

import java.math.BigDecimal

/** 가격 산정 맥락. */
data class CustomerContext(
    val grade: Int = 1,
    val taxYN: Int = 0,
    val taxRate: BigDecimal = BigDecimal.ZERO,
) {
    /** 과세 거래인가. */
    val isTaxable: Boolean get() = taxYN != 0
}
