/*
 * Immutable snapshot of customer, login, terms and shipping choices, plus the image-cache byte
 * total; optional fields default empty.
 */
package it.ncloud.b2b

data class MoreState(
    val customerName: String,
    val loginID: String?,
    val termsName: String,
    val shipMethodName: String,
    val shipToOptions: List<ShipToUi> = emptyList(),
    val shipToAddrSeq: Int? = null,
    /** 현재 이미지 캐시 총 바이트. */
    val imageCacheBytes: Long = 0,
)
