/*
 * Titled list of item quantity rows, with cart line count and total text defaulting to zero and
 * empty.
 */
package it.ncloud.b2b

data class StyleDetailState(
    val title: String,
    val rows: List<ItemQtyRowUi>,
    val cartLineCount: Int = 0,
    val cartTotalText: String = "",
)
