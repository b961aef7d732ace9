package it.ncloud.b2b

import java.math.BigDecimal

/**
 * View of one item for list-based UIs.
 */
data class CatalogItemUi(
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val unitPrice: BigDecimal,
    val isOrderable: Boolean,
)
