package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogItem

/**
 * Navigation steps of the catalog pane. [Browse] = category browsing.
 * [ItemQty] = quantity entry for one item. [Cart] = cart view. [Confirm] = cart confirmation.
 * [StyleDetail] = detail view of one style.
 */
internal sealed interface CatalogStep {
    data object Browse : CatalogStep
    data class ItemQty(val item: CatalogItem) : CatalogStep
    /**
     * Holds the step the cart was opened from; any CatalogStep fits there, so Cart and Confirm
     * steps can nest.
     */
    data class Cart(val from: CatalogStep) : CatalogStep
    /** Cart confirmation. */
    data class Confirm(val from: CatalogStep) : CatalogStep
    /** Detail view of one style. */
    data class StyleDetail(val style: String) : CatalogStep
}
