package it.ncloud.b2b.core

import java.math.BigDecimal

/**
 * 카트 한 줄.
 *
 * [itemSeq]가 품목 식별자다. 수량은 [BigDecimal]로 든다.
 */
data class CartLine(val itemSeq: Int, val qty: BigDecimal)
