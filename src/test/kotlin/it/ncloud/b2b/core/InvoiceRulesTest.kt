/*
 * Checks pure rule objects on fixed inputs, with no store or server: payability, invoice ordering
 * and remembered settled invoices.
 */
package it.ncloud.b2b.core

import it.ncloud.b2b.core.InvoicePayability.NOT_IN_LEDGER
import it.ncloud.b2b.core.InvoicePayability.PAYABLE
import it.ncloud.b2b.core.InvoicePayability.SETTLED
import org.junit.Assert.assertEquals
import org.junit.Test

class InvoiceRulesTest {
    @Test
    fun payabilitySettledWinsThenLedger() {
        // Settled beats ledger membership. An unloaded ledger leaves the invoice payable, and only
        // a loaded ledger that lacks it gives not in ledger.
        assertEquals(SETTLED, InvoicePayability.decide(7, ledgerLoaded = true, ledger = setOf(7), settled = setOf(7)))
        assertEquals(PAYABLE, InvoicePayability.decide(7, ledgerLoaded = false, ledger = emptySet(), settled = emptySet()))
        assertEquals(PAYABLE, InvoicePayability.decide(7, ledgerLoaded = true, ledger = setOf(7), settled = setOf(8)))
        assertEquals(NOT_IN_LEDGER, InvoicePayability.decide(7, ledgerLoaded = true, ledger = emptySet(), settled = emptySet()))
    }

    @Test
    fun orderingPayableFirstThenDateDescending() {
        val keys = listOf(
            InvoiceOrdering.Key(SETTLED, "20260301", "", 1),
            InvoiceOrdering.Key(PAYABLE, "", "", 2),
            InvoiceOrdering.Key(PAYABLE, "20260101", "", 3),
            InvoiceOrdering.Key(NOT_IN_LEDGER, "20260201", "", 4),
            InvoiceOrdering.Key(PAYABLE, "", "20260105", 5),
            InvoiceOrdering.Key(PAYABLE, "20260101", "", 6),
        )
        // Payable keys lead: key 5, dated only in its third field, comes first. Key 6 before its
        // equal-dated twin 3 shows ties going by tieBreaker descending, and undated 2 ends the
        // payables. Settled 1 and not-in-ledger 4 follow.
        assertEquals(listOf(5, 6, 3, 2, 1, 4), keys.sortedWith(InvoiceOrdering.comparator()).map { it.tieBreaker })
    }

    @Test
    fun settledMemoryKeepsLiveEntriesOfOneCustomer() {
        val now = 1_000_000_000_000L
        val ttl = SettledMemory.TTL_MS
        val map = mapOf(
            "ACME/1/10" to now - ttl + 1,
            "ACME/1/11" to now - ttl,
            "ACME/1/12" to now + 5,
            "ACME/12/13" to now,
            "ACME/1/x" to now,
        )
        // An entry exactly one TTL old is dead while one a millisecond younger lives. Customer 12
        // is not taken for 1, the padded name matches, and the key ending in x is skipped. prune
        // drops only the dead entry.
        assertEquals(setOf(10, 12), SettledMemory.live(map, " acme ", 1, now))
        assertEquals(map.keys - "ACME/1/11", SettledMemory.prune(map, now).keys)
    }
}
