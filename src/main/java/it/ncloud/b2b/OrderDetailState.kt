package it.ncloud.b2b

import it.ncloud.b2b.core.InvoicePayability
import java.math.BigDecimal

/**
 * payableAmount compares with compareTo, so a zero total at any scale, such as 0.00, falls back to
 * the server line sum. With no server lines, identified and allKnown are false and the sum is
 * zero.
 */
data class OrderDetailState(
    val order: OrderUi,
    /** 로컬에서 로드한 상세 줄(없으면 빈 목록). */
    val localLines: List<OrderLineUi> = emptyList(),
    /** 서버에서 받은 주문 줄(없으면 빈 목록). */
    val serverLines: List<ServerLineUi> = emptyList(),
    val isLoading: Boolean = false,
) {
    // 청구서가 발행됐고(invoiced, invoiceSeq > 0) 서버 결제 게이트가 PAYABLE일 때만 결제할 수 있다.
    val canPay: Boolean
        get() = order.isInvoiced && order.invoiceSeq > 0 && order.payability == InvoicePayability.PAYABLE

    /** 서버가 식별했거나 알려진 아이템인 줄이 하나라도 있는가. */
    val identified: Boolean get() = serverLines.any { it.identifiedByServer || it.item !is ServerLineItem.Unknown }

    /** 모든 라인이 서버 식별 행인가(줄이 없으면 false). */
    val allKnown: Boolean get() = serverLines.isNotEmpty() && serverLines.all { it.identifiedByServer }

    /** 서버 라인 금액 합계. */
    val serverLineTotal: BigDecimal get() = serverLines.fold(BigDecimal.ZERO) { acc, l -> acc + l.amount }

    /** 결제할 금액 — order.total이 0이면 서버 라인 합계로 대신한다. */
    val payableAmount: BigDecimal get() = if (order.total.compareTo(BigDecimal.ZERO) != 0) order.total else serverLineTotal
}
