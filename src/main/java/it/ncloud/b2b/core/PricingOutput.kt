package it.ncloud.b2b.core

/**
 * Output della risoluzione: righe ordine, vincoli violati e totali.
 */
data class PricingOutput(
    val lines: List<OrderLine>,
    val violations: List<Violation>,
    val totals: Totals,
)
