package it.ncloud.b2b.core

import java.util.Comparator

/**
 * Pure, data-only ordering of invoices: **payable** ones first, then by date descending. Non-payable invoices
 * sort last. Inputs are already-resolved key fields (see [InvoicePayability]).
 */
object InvoiceOrdering {

    /**
     * @property invoiceDateStr invoice date ("" if absent); preferred sort key (descending).
     * @property orderDateStr order date ("" if absent); fallback sort key when invoiceDateStr is empty.
     * @property tieBreaker secondary key for deterministic order on equal dates.
     */
    data class Key(
        val payability: InvoicePayability,
        val invoiceDateStr: String,
        val orderDateStr: String,
        val tieBreaker: Int,
    ) {
        /** effective sort date: invoice date, else order date, else "" (sorts last within a tier). */
        val sortDate: String get() = invoiceDateStr.ifEmpty { orderDateStr }
    }

    /**
     * Strict ordering predicate: does [a] come **before** [b]?
     * Rule: **payable first**, then **date descending** (invoice date, falling back to order date if blank),
     * then **tieBreaker descending**. Un-ledgered and already-paid invoices form a single non-payable tier.
     */
    @JvmStatic
    fun before(a: Key, b: Key): Boolean {
        val aPayable = a.payability == InvoicePayability.PAYABLE
        val bPayable = b.payability == InvoicePayability.PAYABLE
        // NOT_IN_LEDGER and SETTLED share one tier, ordered only by date and tieBreaker.
        if (aPayable != bPayable) return aPayable // payable tier sorts first
        // Plain string comparison matches chronological order only for fixed-width year-month-day
        // text. "" is below any non-empty string, so a key with no date sorts last in its tier.
        if (a.sortDate != b.sortDate) return a.sortDate > b.sortDate // date descending
        return a.tieBreaker > b.tieBreaker // tie-break descending
    }

    /** A [Comparator] wrapping [before] (0 only for equal keys). */
    @JvmStatic
    fun comparator(): Comparator<Key> = Comparator { a, b ->
        when {
            // For equal keys before is false both ways, so they must map to 0 before before() is
            // consulted.
            a === b || a == b -> 0
            before(a, b) -> -1
            else -> 1
        }
    }

    /** true iff this invoice can be paid right now. Mirrors the payable predicate. */
    @JvmStatic
    fun isDue(payability: InvoicePayability): Boolean = payability == InvoicePayability.PAYABLE
}
