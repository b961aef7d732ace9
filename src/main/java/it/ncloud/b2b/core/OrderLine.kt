package it.ncloud.b2b.core

import java.math.BigDecimal

/**
 * 가격이 매겨진 주문 한 줄.
 *  - [hasPrice] 소매가 유형 (1 = 가격 있음)
 *  - [appliedType] 적용된 구간 유형 11/12/21, 없으면 0
 *  - [flRemark] 적용된 이벤트 EventSeq, 없으면 0
 */
data class OrderLine(
    val itemSeq: Int,
    val qty: BigDecimal,
    val unitPrice: BigDecimal,
    val amount: BigDecimal,
    val hasPrice: Int,
    val appliedType: Int,
    val flRemark: Int,
)
