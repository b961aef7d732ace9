package it.ncloud.b2b.core

enum class PaymentExit {
    INVOICE_LIST,
    HOME,
    ;

    /**
     * A zero or negative count leads to HOME.
     */
    companion object {
        /** Elenco fatture se restano fatture in corso, altrimenti torna alla Home. */
        @JvmStatic
        fun decide(remainingDueCount: Int): PaymentExit =
            if (remainingDueCount > 0) INVOICE_LIST else HOME
    }
}
