/*
 * Pins today and, through the price helper, gives PricingEngine one item row on price code A per
 * cart line at grade 2, unless a test passes another context. Each expected figure traces from the
 * rows here, and retail fallback is 11.00.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PricingRulesTest {
    private fun bd(text: String) = BigDecimal(text)
    private val today = "20260601"
    private val codes = listOf(
        PriceCodeRow(1, "A", "STD", "20250101", "20251231", bd("10.00")), // expired
        PriceCodeRow(2, "A", "", "20260101", null, bd("12.00")),
        PriceCodeRow(3, "A", "STD", "20250101", null, bd("11.00")),
        PriceCodeRow(4, "A", "PROMO", "20260101", null, bd("5.00")),
        PriceCodeRow(5, "B", null, "2026-01-01", null, bd("20.00")),
        PriceCodeRow(6, "B", null, "2026-03-01", null, bd("21.00")),
    )

    private fun price(cart: List<CartLine>, tiers: List<TierPriceRow>, customer: CustomerContext = CustomerContext(grade = 2)) =
        PricingEngine.calculate(PricingInput(today, customer, cart.map { ItemRow(it.itemSeq, "A") }, codes, tiers, cart))

    @Test
    fun retailPriceTakesLiveStdThenLatestStart() {
        // Code A matches after trimming and case folding. The expired STD row drops out, and the
        // live STD row beats later-starting blank and PROMO rows. B has no STD, so the later start
        // wins, with dashed dates read as plain ones; unknown or null gives zero with 0.
        assertEquals(bd("11.00") to 1, PricingEngine.retailPrice(" a ", codes, today))
        assertEquals(bd("21.00") to 1, PricingEngine.retailPrice("B", codes, today))
        assertEquals(BigDecimal.ZERO to 0, PricingEngine.retailPrice("Z", codes, today))
        assertEquals(BigDecimal.ZERO to 0, PricingEngine.retailPrice(null, codes, today))
    }

    @Test
    fun tierIsChosenByGradeQuantityAndEndDate() {
        val tiers = listOf(
            TierPriceRow(1, grade = 1, qty = bd("1"), price = bd("5"), type = 11, eDate = null),
            TierPriceRow(1, grade = 2, qty = bd("5"), price = bd("10"), type = 11, eDate = null),
            TierPriceRow(1, grade = 2, qty = bd("10"), price = bd("9"), type = 11, eDate = null),
            TierPriceRow(1, grade = 2, qty = bd("10"), price = bd("8"), type = 11, eDate = "2026-12-31"),
            TierPriceRow(1, grade = 2, qty = bd("11"), price = bd("7"), type = 11, eDate = "20260101"),
        )
        // At 12 units the grade-1 row and the ended quantity-11 row drop out. Of the quantity-10
        // rows the dated one is expected, so 12 × 8.00 = 96.00. At 3 no grade-2 threshold is
        // reached, so retail 11.00 applies with type 0.
        val line = price(listOf(CartLine(1, bd("12"))), tiers).lines.single()
        assertEquals(OrderLine(1, bd("12"), bd("8.00"), bd("96.00"), 1, 11, 0), line)
        val few = price(listOf(CartLine(1, bd("3"))), tiers).lines.single()
        assertEquals(bd("11.00"), few.unitPrice)
        assertEquals(0, few.appliedType)
    }

    @Test
    fun rateAndQuantityLimitTiers() {
        val tiers = listOf(
            TierPriceRow(2, grade = 2, qty = bd("1"), price = bd("20"), type = 12, eDate = null),
            TierPriceRow(3, grade = 2, qty = bd("4"), type = 21, eDate = null),
        )
        val out = price(listOf(CartLine(2, bd("1")), CartLine(3, bd("6"))), tiers)
        // A type-12 row takes its price as a percent off retail: 11.00 less 20% is 8.80. A type-21
        // row keeps retail and adds a qty_limit violation carrying 4 when 6 are ordered; exactly 4
        // passes.
        assertEquals(bd("8.80"), out.lines[0].unitPrice)
        assertEquals(12, out.lines[0].appliedType)
        assertEquals(bd("11.00"), out.lines[1].unitPrice)
        assertEquals(21, out.lines[1].appliedType)
        assertEquals(listOf(Violation(3, "qty_limit", bd("4"))), out.violations)
        assertTrue(price(listOf(CartLine(3, bd("4"))), tiers).violations.isEmpty())
    }

    @Test
    fun eventTierUsesPooledQuantityAndLineAmount() {
        val tiers = listOf(4, 5).map { TierPriceRow(it, grade = 2, qty = bd("10"), price = bd("6"), type = 11, eDate = null, eventSeq = 77) }
        val out = price(listOf(CartLine(4, bd("6")), CartLine(5, bd("4"))), tiers)
        // Rows sharing eventSeq 77 pool quantities: 6 + 4 meets 10, so each line costs 6 and is
        // marked 77. Item 4 alone stays at 11.00.
        assertEquals(listOf(bd("36.00"), bd("24.00")), out.lines.map { it.amount })
        assertEquals(listOf(77, 77), out.lines.map { it.flRemark })
        assertEquals(bd("11.00"), price(listOf(CartLine(4, bd("6"))), tiers).lines.single().unitPrice)
    }

    @Test
    fun taxIsAPercentOfTheSubtotalOnlyWhenTaxable() {
        val cart = listOf(CartLine(6, bd("3")))
        // 3 × 11.00 = 33.00, and 8.25% of that is 2.7225, expected as 2.72, for 35.72. With taxYN
        // 0 the tax is zero.
        assertEquals(Totals(bd("33.00"), bd("2.72"), bd("35.72")),
            price(cart, emptyList(), CustomerContext(2, taxYN = 1, taxRate = bd("8.25"))).totals)
        assertEquals(BigDecimal.ZERO, price(cart, emptyList(), CustomerContext(2, taxYN = 0, taxRate = bd("8.25"))).totals.tax)
    }

    @Test
    fun packQuantitySteps() {
        // next goes to the next multiple, or one pack more when already on one, and a pack of 0
        // steps by 1. previous goes to the multiple below, never under 0. rounded takes the
        // nearest multiple, half up, and keeps a positive quantity above 0.
        assertEquals(listOf(8, 12, 1), listOf(PackQuantity.next(6, 4), PackQuantity.next(8, 4), PackQuantity.next(0, 0)))
        assertEquals(listOf(4, 4, 0), listOf(PackQuantity.previous(6, 4), PackQuantity.previous(8, 4), PackQuantity.previous(0, 4)))
        assertEquals(listOf(4, 8, 4, 0), listOf(5, 6, 1, 0).map { PackQuantity.rounded(it, 4) })
        assertFalse(PackQuantity.isWholePack(6, 4))
        assertTrue(PackQuantity.isWholePack(7, 1))
    }

    @Test
    fun eventPromotionsPoolTheEventAndSkipLimitsAndExpiredRows() {
        fun item(seq: Int, name: String, price: String, hasPrice: Int) =
            CatalogItem(seq, "I$seq", name, "S", null, null, "A", 1, bd(price), hasPrice, BigDecimal.ZERO)
        val items = listOf(item(1, "Alpha", "12.50", 1), item(2, "Beta", "10.00", 1), item(3, "Gamma", "0", 0), item(4, "Delta", "3.00", 1))
        val tiers = listOf(
            TierPriceRow(1, 1, bd("10"), bd("20"), 12, null, 5),
            TierPriceRow(2, 1, bd("10"), bd("20"), 12, null, 5),
            TierPriceRow(3, 1, bd("10"), bd("20"), 12, null, 5),
            TierPriceRow(4, 1, bd("1"), bd("0"), 21, null, 5),
            TierPriceRow(2, 1, bd("6"), bd("9"), 11, "", 0),
            TierPriceRow(1, 1, bd("2"), bd("9"), 11, "20250101", 0),
            TierPriceRow(1, 2, bd("2"), bd("9"), 11, null, 0),
        )
        val cart = mapOf(1 to bd("3"), 2 to bd("4"), 4 to bd("2"))
        // Grade 1 drops the grade-2 row, and item 1's dated row has ended, leaving Beta's single
        // row (threshold 6, 4 in cart, price 9) and event 5. There Delta's limit row and Gamma's
        // hasPrice 0 keep both off the list, and 20% gives 10.00 and 8.00. The pool of 9 still
        // counts Delta's 2, one short.
        val promotions = EventPromotions.current(items, tiers, cart, 1, today)
        assertEquals(2, promotions.size)
        val (single, event) = promotions
        assertEquals(listOf(0, bd("6"), bd("4"), listOf(bd("9"))), listOf(single.eventSeq, single.threshold, single.cartQty, single.items.map { it.eventPrice }))
        assertEquals(TierPriceRow.Kind.RATE, event.kind)
        assertEquals(listOf("Alpha" to bd("10.00"), "Beta" to bd("8.00")), event.items.map { it.item.itemName to it.eventPrice })
        assertEquals(bd("9"), event.cartQty)
        assertEquals(bd("1"), event.remaining)
        assertFalse(event.isMet)
        assertEquals(bd("2.50"), event.items[0].saving)
    }
}
