package it.ncloud.b2b

/** 신상 화면 한 행 — 행 아이템 + 신상 등록 표시. */
data class NewArrivalUi(
    val row: ItemQtyRowUi,
    /** 신상으로 등록된 시각을 나타내는 문구. */
    val addedText: String?,
)
