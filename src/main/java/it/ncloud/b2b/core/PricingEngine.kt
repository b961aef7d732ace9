/*
 * Prices a cart for one customer: each cart line gets a base price from its item's price code,
 * then a tier row matched on customer grade and quantity may keep, replace, discount or cap that
 * price. calculate walks the cart in order, summing line amounts into a subtotal and collecting
 * quantity-limit violations, then adds tax only for taxable customers. Tier selection in pickTier
 * and itemEventSeq uses the same ordering. Dates are compared as strings after dashes are stripped
 * from row dates, while today is used as given, so today must already be dashless.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal

object PricingEngine {
    private data class ResolvedPrice(val price: BigDecimal, val hasPrice: Int)
    private data class AppliedTier(val unitPrice: BigDecimal, val type: Int, val eventSeq: Int, val maxQty: BigDecimal?)

    fun calculate(input: PricingInput): PricingOutput {
        val itemBySeq = input.items.associateBy { it.itemSeq }
        /**
         * Sums quantity per itemSeq over all cart lines, so duplicate lines for one item count
         * together.
         */
        val cartQtyByItem = input.cart.groupBy { it.itemSeq }.mapValues { (_, lines) -> lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.qty } }
        val lines = mutableListOf<OrderLine>()
        val violations = mutableListOf<Violation>()
        var subtotal = BigDecimal.ZERO
        for (cartLine in input.cart) {
            val item = itemBySeq[cartLine.itemSeq]
            val basePrice = resolvePrice(item, input)
            var qty = cartLine.qty
            val itemEventSeq = itemEventSeq(cartLine.itemSeq, input.tierPrices)
            if (itemEventSeq > 0) {
                // Tiers of an event are chosen by the combined cart quantity of all items in that event
                val mixed = eventSumQty(itemEventSeq, input.tierPrices, cartQtyByItem)
                // Only ever raises qty: if items A (2) and B (3) share an event, both look up
                // tiers with 5. The line amount below still uses the line's own quantity.
                if (mixed > qty) qty = mixed
            }
            val applied = applyTier(cartLine.itemSeq, qty, basePrice.price, input)
            // The limit is checked against this line's own quantity, not the combined event
            // quantity.
            applied.maxQty?.let { if (cartLine.qty > it) violations += Violation(cartLine.itemSeq, "qty_limit", it) }
            val amount = rounded(applied.unitPrice * cartLine.qty, 2)
            subtotal += amount
            lines += OrderLine(cartLine.itemSeq, cartLine.qty, rounded(applied.unitPrice, 2), amount, basePrice.hasPrice, applied.type, applied.eventSeq)
        }
        /**
         * taxRate is a percentage: a subtotal of 100.00 at rate 10 gives 10.00. Tax comes from the
         * unrounded subtotal, and the total adds that rounded tax to the unrounded subtotal.
         */
        val tax = if (input.customer.isTaxable) rounded((subtotal * input.customer.taxRate).divide(BigDecimal(100)), 2) else BigDecimal.ZERO
        val subtotalRounded = rounded(subtotal, 2)
        val total = rounded(subtotal + tax, 2)
        return PricingOutput(lines, violations, Totals(subtotalRounded, tax, total))
    }

    /**
     * Returns the row's p1 with flag 1 when a row is found, or zero with flag 0 for a null or
     * blank code or no matching row.
     */
    fun retailPrice(priceCode: String?, priceCodes: List<PriceCodeRow>, today: String): Pair<BigDecimal, Int> {
        val code = priceCode?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) return BigDecimal.ZERO to 0
        // Codes match ignoring case and surrounding spaces, and only STD or blank code names
        // qualify. Among matches, STD beats blank, then the latest start date wins, then the
        // highest seq.
        val candidates = priceCodes.map { row -> Triple(row, row.code.trim().uppercase(), row.codeName?.trim()?.uppercase().orEmpty()) }
            .filter { (row, rowCode, codeName) -> rowCode == code && (codeName == "STD" || codeName.isEmpty()) && notExpired(today, row.eDate) }
            .sortedWith(compareByDescending<Triple<PriceCodeRow, String, String>> { isStandard(it.first) }
                .thenByDescending { normalizeDate(it.first.sDate) }
                .thenByDescending { it.first.seq })
        val best = candidates.firstOrNull() ?: return BigDecimal.ZERO to 0
        return best.first.p1 to 1
    }

    private fun resolvePrice(item: ItemRow?, input: PricingInput): ResolvedPrice {
        val (price, hasPrice) = retailPrice(item?.priceCode, input.priceCodes, input.today)
        return ResolvedPrice(price, hasPrice)
    }

    internal fun isStandard(row: PriceCodeRow): Boolean =
        (row.codeName ?: "").trim().uppercase() == "STD"

    private fun applyTier(itemSeq: Int, qty: BigDecimal, basePrice: BigDecimal, input: PricingInput): AppliedTier {
        // With no matching tier the base price stands, with type 0 and event 0.
        val tier = pickTier(itemSeq, qty, input) ?: return AppliedTier(basePrice, 0, 0, null)
        return when (tier.kind) {
            // A tier without a kind keeps the base price but still records its type and event.
            null -> AppliedTier(basePrice, tier.type, tier.eventSeq, null)
            TierPriceRow.Kind.ABSOLUTE -> AppliedTier(tier.price, TierPriceRow.Kind.ABSOLUTE.rawValue, tier.eventSeq, null)
            // price is a percent off: a base of 20.00 with 15 gives 17.00.
            TierPriceRow.Kind.RATE -> AppliedTier(rounded((basePrice * (BigDecimal(100) - tier.price)).divide(BigDecimal(100)), 2), TierPriceRow.Kind.RATE.rawValue, tier.eventSeq, null)
            TierPriceRow.Kind.QTY_LIMIT -> AppliedTier(basePrice, TierPriceRow.Kind.QTY_LIMIT.rawValue, tier.eventSeq, tier.qty)
        }
    }

    /**
     * The largest threshold not above qty wins. On a tie the earliest end date wins, and rows
     * without an end date come last.
     */
    private fun pickTier(itemSeq: Int, qty: BigDecimal, input: PricingInput): TierPriceRow? =
        input.tierPrices
            .filter { it.itemSeq == itemSeq && it.grade == input.customer.grade && it.qty <= qty && notExpired(input.today, it.eDate) }
            .sortedWith(compareByDescending<TierPriceRow> { it.qty }.thenBy { endDateKey(it.eDate) })
            .firstOrNull()

    /**
     * Ignores grade, expiry and quantity, so the event comes from the item's highest-threshold row
     * of any grade.
     */
    private fun itemEventSeq(itemSeq: Int, tiers: List<TierPriceRow>): Int =
        tiers.filter { it.itemSeq == itemSeq }
            .sortedWith(compareByDescending<TierPriceRow> { it.qty }.thenBy { endDateKey(it.eDate) })
            .firstOrNull()?.eventSeq ?: 0

    /**
     * Each item counts once, even if it has several rows in the event.
     */
    private fun eventSumQty(eventSeq: Int, tiers: List<TierPriceRow>, cartQty: Map<Int, BigDecimal>): BigDecimal =
        tiers.filter { it.eventSeq == eventSeq }.map { it.itemSeq }.toSet().fold(BigDecimal.ZERO) { acc, itemSeq -> acc + (cartQty[itemSeq] ?: BigDecimal.ZERO) }

    internal fun normalizeDate(value: String?): String = value?.replace("-", "").orEmpty()

    // A row without end date never expires
    private fun notExpired(today: String, eDate: String?): Boolean {
        val end = normalizeDate(eDate)
        return end.isEmpty() || end >= today
    }

    /**
     * The key sorts after any eight-digit date, so undated rows come last in ascending order.
     */
    internal fun endDateKey(value: String?): String = normalizeDate(value).ifEmpty { "99999999" }
}
