package it.ncloud.b2b.core

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The promotions the cart can qualify for, driven by quantity.
 *
 * It is computed from the catalogue items and tier prices passed in plus the cart, with no other input.
 *
 * Only kinds that are a *threshold* belong here: [TierPriceRow.Kind.ABSOLUTE] (a fixed price) and
 * [TierPriceRow.Kind.RATE] (a percentage off). [TierPriceRow.Kind.QTY_LIMIT] rows are left out.
 *
 * Pure and side-effect free.
 */
internal object EventPromotions {

    /** One product caught by a promotion. */
    data class Item(val item: CatalogItem, val eventPrice: BigDecimal, val cartQty: BigDecimal) {
        /** What the event price saves over the product's public price, or null when there is no higher public price. */
        val saving: BigDecimal?
            get() = if (item.hasPrice == 1 && item.unitPrice > eventPrice) item.unitPrice - eventPrice else null
    }

    /**
     * A single threshold the rep can act on: once [cartQty] reaches [threshold], [items] cost what
     * they show instead of their public price.
     *
     * For a promotion tied to an event (positive [eventSeq]) [cartQty] is the quantity in the cart over
     * every product of the event, not only the quantity of the products listed in [items].
     */
    data class Promotion(
        val eventSeq: Int,
        val kind: TierPriceRow.Kind,
        /** Qty at which the price kicks in. */
        val threshold: BigDecimal,
        val items: List<Item>,
        /** Qty the rep already carries toward the promotion. */
        val cartQty: BigDecimal,
    ) {
        /**
         * Equality counts as met. With threshold 10 and cartQty 10, remaining is 0.
         */
        val isMet: Boolean get() = cartQty >= threshold

        /** Pieces still to add before the price kicks in. Zero once it applies. */
        val remaining: BigDecimal get() = if (isMet) BigDecimal.ZERO else threshold - cartQty

        /** True when one threshold drops the price of several products. */
        val isShared: Boolean get() = items.size > 1

        /** Key built from the event and the threshold. */
        val id: String get() = "$eventSeq-${threshold.toPlainString()}"

        /** The price all [items] share once the promotion applies, or null when they differ. */
        val uniformPrice: BigDecimal?
            get() {
                val first = items.firstOrNull()?.eventPrice ?: return null
                // compareTo ignores scale, so 10.0 and 10.00 count as one price; equals would
                // treat them as different.
                return first.takeIf { items.all { it.eventPrice.compareTo(first) == 0 } }
            }
    }

    /**
     * The promotions [grade] qualifies for, given the [cart] (itemSeq → qty).
     *
     * One [Promotion] per (event, threshold) pair rather than per product. Promotions already met by
     * the cart are included too.
     */
    fun current(
        items: List<CatalogItem>,
        tierPrices: List<TierPriceRow>,
        cart: Map<Int, BigDecimal>,
        grade: Int,
        today: String,
    ): List<Promotion> {
        // If itemSeq is duplicated, the last catalogue item wins.
        val catalog = items.associateBy { it.itemSeq }

        // Prices for this grade, in force today, of a threshold kind, for a product in the catalogue.
        val live = tierPrices.filter {
            it.grade == grade &&
                isLive(today, it.eDate) &&
                (it.kind == TierPriceRow.Kind.ABSOLUTE || it.kind == TierPriceRow.Kind.RATE) &&
                it.itemSeq in catalog
        }
        if (live.isEmpty()) return emptyList()

        // Cart qty per event, summed over the products of every row of the event, not only the live ones.
        val committed = HashMap<Int, BigDecimal>()
        // Only positive event numbers are pooled. Other rows sum just their own members' cart
        // quantity.
        live
            .map { it.eventSeq }
            .filter { it > 0 }
            .toSet()
            .forEach { seq ->
                committed[seq] = tierPrices
                    .filter { it.eventSeq == seq }
                    .map { it.itemSeq }
                    .toSet()
                    .fold(BigDecimal.ZERO) { acc, itemSeq -> acc + (cart[itemSeq] ?: BigDecimal.ZERO) }
            }

        // One card per (event, threshold).
        return live.groupBy { "${it.eventSeq}|${it.qty.toPlainString()}" }.values.mapNotNull { rows ->
            val row = rows.first()
            val kind = row.kind ?: return@mapNotNull null
            val members = rows.mapNotNull { r ->
                val item = catalog[r.itemSeq] ?: return@mapNotNull null
                val price = when (kind) {
                    TierPriceRow.Kind.ABSOLUTE -> r.price
                    TierPriceRow.Kind.RATE -> {
                        // A percentage needs a positive public price to apply to, otherwise the
                        // product is dropped. For example, 12.50 at rate 20 gives 12.50 × 0.80 =
                        // 10.00.
                        if (item.hasPrice != 1 || item.unitPrice <= BigDecimal.ZERO) return@mapNotNull null
                        (item.unitPrice * (BigDecimal.ONE - r.price.divide(BigDecimal(100))))
                            .setScale(2, RoundingMode.HALF_UP)
                    }
                    // These rows are filtered out above. The branch only keeps the when
                    // exhaustive.
                    TierPriceRow.Kind.QTY_LIMIT -> return@mapNotNull null
                }
                // This is the product's own cart quantity, not the pooled quantity of the
                // promotion.
                Item(item, price, cart[r.itemSeq] ?: BigDecimal.ZERO)
            }.sortedBy { it.item.itemName.lowercase() }
            // A group whose products all dropped out produces no promotion.
            if (members.isEmpty()) return@mapNotNull null
            Promotion(
                eventSeq = row.eventSeq,
                kind = kind,
                threshold = row.qty,
                items = members,
                cartQty = if (row.eventSeq > 0) committed[row.eventSeq] ?: BigDecimal.ZERO
                          else members.fold(BigDecimal.ZERO) { acc, m -> acc + m.cartQty },
            )
        }.sortedWith(compareBy({ p -> p.threshold }, { p -> p.eventSeq }))
    }

    /** A blank end date never expires; otherwise the row is live up to and including its end date. */
    private fun isLive(today: String, eDate: String?): Boolean =
        eDate.isNullOrEmpty() || eDate.replace("-", "") >= today
}
