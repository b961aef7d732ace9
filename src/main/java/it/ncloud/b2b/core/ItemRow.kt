package it.ncloud.b2b.core

/**
 * A single item price: (`ItemSeq`, `priceCode`).
 */
data class ItemRow(
    /** `ItemSeq`: item ID. */
    val itemSeq: Int,
    /** Id of the client's price list, if any. */
    val priceCode: String?,
)
