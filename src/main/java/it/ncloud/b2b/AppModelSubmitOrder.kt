package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderPadOrderAPI
import it.ncloud.b2b.core.OrderPayloadBuilder
import it.ncloud.b2b.core.OrderStatus
import it.ncloud.b2b.core.OutboxQueue
import it.ncloud.b2b.core.PricingOutput
import it.ncloud.b2b.core.createOrder
import it.ncloud.b2b.core.enqueue
import it.ncloud.b2b.core.moneyString
import it.ncloud.b2b.core.order
import it.ncloud.b2b.core.saveOrderLines
import it.ncloud.b2b.core.setOrderStatus

import java.net.URI
import java.util.UUID

/** Submits the priced cart as an order: creates the local order, queues its payload and
 *  tries to send it through the outbox right away. Returns the outcome to show the user. */
suspend fun AppModel.submitOrder(
    repository: CatalogRepository,
    pricing: PricingOutput,
    localStore: LocalStore,
    options: AppModel.OrderOptions,
    url: URI,
): SubmitOutcomeUi {
    val profile = repository.profile(customerSeq)
    val cust = repository.customer(customerSeq)
    val orderId = UUID.randomUUID().toString()
    // The order is stored as QUEUED before validation and is downgraded below if the header is
    // invalid.
    val orderSeq = localStore.createOrder(orderId, companyCode, today, OrderStatus.QUEUED,
        pricing.totals.subtotal.moneyString, pricing.totals.tax.moneyString,
        pricing.totals.total.moneyString, pricing.lines.size)

    val header =
        OrderPayloadBuilder.Header(
            companySeq = companySeq,
            customerSeq = customerSeq,
            localOrderSeq = orderSeq,
            clientOrderUID = orderId,
            orderDateStr = today,
            salesmanSeq = profile.salesmanSeq,
            grade = cust.grade,
            taxYN = cust.taxYN,
            taxRate = cust.taxRate,
            // Ship to the picked address, else the selected ship-to, else the customer's default.
            deliveryAddrSeq = options.deliveryAddrSeq ?: shipToAddrSeq ?: profile.shipAddrSeq,
            billingAddrSeq = profile.billAddrSeq,
            // The chosen terms and ship method override the customer's defaults.
            terms = options.terms ?: profile.terms,
            shipMethod = options.shipMethod ?: profile.sendMethod,
            cellPhone = profile.cellPhone,
            phone = profile.phone,
            fax = profile.fax,
            memo = options.memo,
            poNumber = options.poNumber,
        )
    // Reject a payload with missing required fields instead of sending it.
    val violationFields = OrderPayloadBuilder.validate(header)
    // Lines are not saved and nothing is enqueued for a rejected order.
    if (violationFields.isNotEmpty()) {
        // Mark the local order DRAFT, not QUEUED — an invalid payload never reaches the outbox.
        localStore.setOrderStatus(orderSeq, OrderStatus.DRAFT)
        return record(SubmitOutcomeUi.Rejected(
            "주문에 필요한 값이 없습니다: ${violationFields.joinToString(" · ") { it.name }} — 거래처 정보를 다시 받아 주세요.",
        ))
    }
    // Persist the priced lines with the order.
    localStore.saveOrderLines(orderSeq, pricing.lines)
    val payload = OrderPayloadBuilder.makeJSON(header, pricing)
    localStore.enqueue(orderSeq, payload)

    // Try sending right away; if that fails the order stays queued in the outbox.
    val api = OrderPadOrderAPI(OrderPadOrderAPI.Configuration(url, companySeq))
    val outbox = OutboxQueue(localStore, api, companyCode)
    val result = outbox.flush()
    // A duplicate means the server already holds this order, so it is reported as sent.
    return if (orderSeq in result.sent || orderSeq in result.duplicates) {
        // Falls back to the local sequence, e.g. "#42", when the stored order has no OrderID.
        val orderNo = localStore.order(orderSeq)?.get("OrderID")?.stringValue ?: "#$orderSeq"
        record(SubmitOutcomeUi.Sent(orderNo))
    } else {
        // A hard failure's reason wins over a retry reason; if neither list has this order, the
        // generic waiting text is shown.
        val reason =
            result.failed.firstOrNull { it.orderSeq == orderSeq }?.reason
                ?: result.retrying.firstOrNull { it.orderSeq == orderSeq }?.reason ?: "전송 대기"
        record(SubmitOutcomeUi.Queued(orderSeq, reason))
    }
}
