package it.ncloud.b2b.core

import java.math.BigDecimal

/**
 * 구간 단가 1행.
 *  - [type] 11=절대 12=할인율 21=수량제한
 *  - [eDate] NULL 가능
 */
data class TierPriceRow(
    val itemSeq: Int,
    val grade: Int,
    val qty: BigDecimal,
    val price: BigDecimal = BigDecimal.ZERO,
    val type: Int,
    val eDate: String?,  // nullable
    val eventSeq: Int = 0,
) {
    /** 가격방식 11=절대 / 12=할인율 / 21=수량제한. 알 수 없는 값이면 null. */
    val kind: Kind? get() = Kind.of(type)

    enum class Kind(val rawValue: Int) {
        ABSOLUTE(11),
        RATE(12),
        QTY_LIMIT(21);
        companion object {
            /**
             * Unknown raw codes map to null instead of throwing, so every caller of kind must
             * handle an unrecognised type.
             */
            fun of(rawValue: Int): Kind? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
