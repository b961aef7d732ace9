package it.ncloud.b2b

/**
 * Stato con la riga articolo e il riepilogo del carrello
 * ([cartLineCount] righe, totale in [cartTotalText]).
 */
data class ItemQtyState(
    val title: String,
    val row: ItemQtyRowUi,
    val cartLineCount: Int = 0,
    val cartTotalText: String = "",
)
