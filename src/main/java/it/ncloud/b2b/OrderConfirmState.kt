package it.ncloud.b2b

/** 주문 확인 화면. */
data class OrderConfirmState(
    val shipToOptions: List<ShipToUi>,
    /** 선택된 배송지 seq. null = 선택 없음. */
    val selectedShipToSeq: Int?,
    val termsName: String,
    val shipMethodName: String,
    val poNumber: String,
    val memo: String,
    /** null = 합계 없음. */
    val totals: OrderTotalsUi?,
    val isCartEmpty: Boolean,
    val isSending: Boolean,
    /** 제출 결과. null = 아직 결과 없음. */
    val outcome: SubmitOutcomeUi?,
)
