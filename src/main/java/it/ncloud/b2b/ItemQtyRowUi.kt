package it.ncloud.b2b

import java.math.BigDecimal

/**
 * Riga articolo con quantita, prezzi e dati promo.
 */
data class ItemQtyRowUi(
    val itemSeq: Int,
    val itemID: String,
    val itemName: String,
    val packCount: Int,
    val unitPrice: BigDecimal,
    val isOrderable: Boolean,
    val stockQty: BigDecimal,
    val qty: Int,
    val appliedUnitPrice: BigDecimal? = null,
    val lineAmount: BigDecimal? = null,
    val appliedType: Int = 0,
    val flRemark: Int = 0,
    val maxQty: BigDecimal? = null,
    val promoPrice: BigDecimal? = null,
    val promoCondition: String? = null,
    val promoIsMet: Boolean = false,
) {
    /** True quando esiste un prezzo applicato diverso da [unitPrice]. */
    val hasAppliedPrice: Boolean
        get() = appliedUnitPrice != null && appliedUnitPrice.compareTo(unitPrice) != 0
}
