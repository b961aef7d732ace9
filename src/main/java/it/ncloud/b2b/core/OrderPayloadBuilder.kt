/*
 * Builds the JSON order body from a header and priced lines. validate collects the required codes
 * that are absent or not positive. makeJSON throws IncompleteOrder when that list is not empty.
 * Otherwise it builds an insertion-ordered root map with one detail object per priced line, then
 * encodes it. The order ID comes from the order date, the company sequence and the client UUID.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal

/**
 * Order payload builder.
 */
object OrderPayloadBuilder {

    data class Header(
        val companySeq: Int,
        val customerSeq: Int,
        val localOrderSeq: Int,
        val clientOrderUID: String,        // 주문UUID (OrderID 생성의 기준)
        val orderDateStr: String,          // "YYYYMMDD"
        val salesmanSeq: Int = 0,
        val grade: Int = 1,
        val taxYN: Int = 0,
        val taxRate: BigDecimal = BigDecimal.ZERO,
        val deliveryAddrSeq: Int? = null,  // 배송지
        val billingAddrSeq: Int? = null,
        val terms: Int? = null,            // 결제조건 코드
        val shipMethod: Int? = null,       // 운송수단 코드
        val cellPhone: String = "",
        val phone: String = "",
        val fax: String = "",
        val poNumber: String = "",
        val memo: String = "",
        val memo2: String = "",
        val memo3: String = "",
    ) {
        /** T+YYMMDD+CompanySeq+주문UUID(10자), 최대 20자. */
        val orderID: String
            get() {
                // An 8-character date drops its century, so "20240315" becomes "240315". Dates of
                // any other length are used unchanged.
                val dateStr = if (orderDateStr.length == 8) orderDateStr.substring(2) else orderDateStr
                // A UUID such as "a1b2c3d4-e5f6-..." loses its dashes and is upper-cased and cut
                // to "A1B2C3D4E5".
                val uuidPart = clientOrderUID.replace("-", "").uppercase().take(10)
                // With companySeq 12, the result is "T" + "240315" + "12" + "A1B2C3D4E5", which is
                // 19 characters. A companySeq of four or more digits pushes the total past 20, so
                // the UUID part is cut short.
                return "T${dateStr}${companySeq}${uuidPart}".take(20)
            }
    }

    /**
     * rawValue is the label joined into the IncompleteOrder message.
     */
    enum class MissingField(val rawValue: String) {
        CUSTOMER_SEQ("거래처"),
        DELIVERY_ADDR_SEQ("배송지"),
        TERMS("결제조건"),
        SHIP_METHOD("운송수단"),
        SALESMAN_SEQ("담당 영업"),
    }

    /**
     * Labels appear in the order validate found them, separated by " · ".
     */
    class IncompleteOrder(val missing: List<MissingField>) : Exception(
        "주문에 필요한 값이 없습니다: " + missing.joinToString(" · ") { it.rawValue }
    ) {
        // Falls back to an empty string when the message is null.
        val description: String get() = message ?: ""
        override fun toString(): String = description
    }

    /** 서버에 보내기 전 확인 대상(거래처 / 배송지 / 결제조건 / 운송수단 / 영업). */
    fun validate(header: Header): List<MissingField> = buildList {
        // A null code and a zero or negative code both count as missing. The list keeps the order
        // of these checks.
        if (header.customerSeq <= 0) add(MissingField.CUSTOMER_SEQ)
        if ((header.deliveryAddrSeq ?: 0) <= 0) add(MissingField.DELIVERY_ADDR_SEQ)
        if ((header.terms ?: 0) <= 0) add(MissingField.TERMS)
        if ((header.shipMethod ?: 0) <= 0) add(MissingField.SHIP_METHOD)
        if (header.salesmanSeq <= 0) add(MissingField.SALESMAN_SEQ)
    }

    /**
     * Validation runs first, so nothing is built for an incomplete header.
     */
    fun makeJSON(header: Header, pricing: PricingOutput): String {
        val missing = validate(header)
        if (missing.isNotEmpty()) throw IncompleteOrder(missing)
        val orderID = header.orderID
        // Every detail line repeats the header's company and salesman. Seq and OrderSeq are sent
        // as 0.
        val detailList: List<JsonValue> = pricing.lines.map { line ->
            JsonValue.Obj(
                linkedMapOf(
                    "CompanySeq" to num(header.companySeq),
                    "Seq" to num(0),
                    "OrderSeq" to num(0),
                    "ItemSeq" to num(line.itemSeq),
                    "Qty" to str(getMoneyString(line.qty)),
                    "UM" to num(1),
                    "Price" to str(getMoneyString(line.unitPrice)),
                    "Amount" to str(getMoneyString(line.amount)),
                    "FLRemark" to num(line.flRemark),
                    "IsReturn" to num(0),
                    "Status" to num(1),
                    "Memo" to str(""),
                    "WID" to num(header.salesmanSeq)
                )
            )
        }
        // OrderID and TempID carry the same value, and DueDateStr repeats the order date.
        val root = linkedMapOf<String, JsonValue>(
            "CompanySeq" to num(header.companySeq),
            "CustomerSeq" to num(header.customerSeq),
            "OrderID" to str(orderID),
            "TempID" to str(orderID),
            "OrderDateStr" to str(header.orderDateStr),
            "DueDateStr" to str(header.orderDateStr),
            "Status" to num(1),
            "Type" to num(0),
            "SubType" to num(0),
            "Category" to num(0),
            "Discount" to num(0),
            "BackOrderSeq" to num(0),
            "SalesmanSeq" to num(header.salesmanSeq),
            "WID" to num(header.salesmanSeq),
            "Grade" to num(header.grade),
            "CellPhone" to str(header.cellPhone),
            "Phone" to str(header.phone),
            "Fax" to str(header.fax),
            "ContactSeq" to num(0),
            "PONo" to str(header.poNumber),
            "Memo" to str(header.memo),
            "Memo2" to str(header.memo2),
            "Memo3" to str(header.memo3),
            "LineCount" to num(pricing.lines.size),
            "TotAmount" to str(getMoneyString(pricing.totals.total)),
            "orderDetailList" to JsonValue.Arr(detailList)
        )
        // Validation has already rejected null delivery, terms and ship codes, so these three keys
        // are always added after the fixed keys.
        header.deliveryAddrSeq?.let { root["DeliveryAddrSeq"] = num(it) }
        // The billing address is not validated, so a null one is sent as 0 instead of being left
        // out.
        root["BillAddrSeq"] = num(header.billingAddrSeq ?: 0)
        header.terms?.let { root["Terms"] = num(it) }
        header.shipMethod?.let { root["ShipMethod"] = num(it) }
        return encoded(JsonValue.Obj(root))
    }
}
