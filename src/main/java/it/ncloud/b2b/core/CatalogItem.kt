/*
 * Carries one catalog article with its price and stock, and derives its id from itemSeq.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal

/** Short item projection. */
data class CatalogItem(
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val style: String,
    val color: String?,
    val size: String?,
    val priceCode: String?,
    val packCount: Int,
    val unitPrice: BigDecimal,
    val hasPrice: Int,
    val stockQty: BigDecimal,
    val sinceDate: String = "",
) {
    val id: Int get() = itemSeq
    /**
     * Only a hasPrice of exactly 1 counts as orderable, so 0 or 2 do not.
     */
    val isOrderable: Boolean get() = hasPrice == 1
}
