package it.ncloud.b2b.core

/**
 * Why an invoice can or can't be paid right now. With a loaded ledger, an invoice is **payable** only if its seq is
 * present in the ledger; otherwise it is **not in the ledger**. An already-settled invoice overrides everything.
 * Without a loaded ledger the invoice is treated as payable.
 */
enum class InvoicePayability {
    /** In (or no loaded) ledger and not already settled — can be paid. */
    PAYABLE,
    /** Ledger loaded and the seq is absent. */
    NOT_IN_LEDGER,
    /** Already settled. */
    SETTLED;

    companion object {
        /**
         * Decide payability for one invoice seq, given the loaded [ledger], the [ledgerLoaded] flag, and the
         * [settled] set.
         *
         * - settled wins absolutely → [SETTLED]
         * - no ledger → [PAYABLE]
         * - ledger loaded → [PAYABLE] iff seq ∈ ledger, else [NOT_IN_LEDGER]
         */
        @JvmStatic
        fun decide(invoiceSeq: Int, ledgerLoaded: Boolean, ledger: Set<Int>, settled: Set<Int>): InvoicePayability {
            // Checked first so a settled seq is SETTLED even when the ledger is unloaded or lists
            // it.
            if (settled.contains(invoiceSeq)) return SETTLED
            // An unloaded ledger set is ignored; an empty loaded one makes every unsettled seq
            // NOT_IN_LEDGER.
            if (!ledgerLoaded) return PAYABLE
            return if (ledger.contains(invoiceSeq)) PAYABLE else NOT_IN_LEDGER
        }
    }
}
