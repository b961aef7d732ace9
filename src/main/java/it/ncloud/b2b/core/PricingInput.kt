package it.ncloud.b2b.core

/**
 * Input puro della risoluzione prezzi: data, cliente, anagrafiche
 * (item/listini/tariffe) e righe del carrello.
 */
data class PricingInput(
    val today: String,
    val customer: CustomerContext,
    val items: List<ItemRow> = emptyList(),
    val priceCodes: List<PriceCodeRow> = emptyList(),
    val tierPrices: List<TierPriceRow> = emptyList(),
    val cart: List<CartLine> = emptyList(),
)
