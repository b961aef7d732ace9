package it.ncloud.b2b.core

import java.math.BigDecimal

/** 스타일별로 묶은 아이템 군집 — 대표 아이템과 가격 범위. */
data class StyleGroup(
    val style: String,
    val displayName: String,
    /** 스타일의 대표 아이템. */
    val representativeItemSeq: Int,
    val itemCount: Int,
    val minPrice: BigDecimal,
    val maxPrice: BigDecimal,
) {
    /**
     * The id is the style itself, so groups with the same style share one id.
     */
    val id: String get() = style

    /** 가격대 표기 — 군집이 한 가격이면 단일가. */
    fun priceRangeText(symbol: String = "\$"): String =
        if (minPrice.compareTo(maxPrice) == 0) symbol + minPrice.moneyString
        else symbol + minPrice.moneyString + " ~ " + symbol + maxPrice.moneyString
}
