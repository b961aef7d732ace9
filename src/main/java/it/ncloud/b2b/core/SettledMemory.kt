package it.ncloud.b2b.core

/**
 * Memoria locale dei documenti sanati, per slot `ditta/cliente/fattura`,
 * con scadenza.
 *
 * Logica pura: prefisso/slot/pulizia/scadenza della mappa di timestamp.
 */
object SettledMemory {

    /** Sette giorni. */
    const val TTL_MS: Long = 7L * 24L * 60L * 60L * 1000L

    /** Prefisso ditta normalizzato (case/space). */
    @JvmStatic
    fun normalizedCompany(company: String): String =
        company.trim().uppercase()

    /**
     * The trailing slash keeps customer 1 from matching customer 12's keys, e.g. "ACME/1/" is not
     * a prefix of "ACME/12/5".
     */
    @JvmStatic
    fun prefix(company: String, customer: Int): String =
        "${normalizedCompany(company)}/$customer/"

    /** Slot `ditta/cliente/fattura`. */
    @JvmStatic
    fun slot(company: String, customer: Int, invoiceSeq: Int): String =
        prefix(company, customer) + invoiceSeq

    /** Ricordabile solo con fattura e cliente positivi e ditta non vuota. */
    @JvmStatic
    fun canRemember(company: String, customer: Int, invoiceSeq: Int): Boolean =
        invoiceSeq > 0 && customer > 0 && normalizedCompany(company).isNotEmpty()

    /**
     * Fatture ancora VIVE tra le chiavi salvate per quella ditta/cliente:
     * scartate le entry scadute. I suffissi non numerici sono ignorati.
     */
    @JvmStatic
    fun live(
        map: Map<String, Long>,
        company: String,
        customer: Int,
        now: Long,
    ): Set<Int> {
        // The company is trimmed and uppercased, so " acme " finds keys stored under "ACME".
        val base = prefix(company, customer)
        val result = mutableSetOf<Int>()
        for ((key, recordedAt) in map) {
            if (!key.startsWith(base)) continue
            // Strict comparison: an entry exactly TTL_MS old counts as expired, and a timestamp
            // later than now stays live.
            val ttlOk = now - recordedAt < TTL_MS
            if (!ttlOk) continue
            val invoice = key.removePrefix(base).toIntOrNull() ?: continue
            result.add(invoice)
        }
        return result
    }

    /** Toglie le entry scadute. */
    @JvmStatic
    fun prune(map: Map<String, Long>, now: Long): Map<String, Long> =
        map.filterValues { recordedAt -> now - recordedAt < TTL_MS }
}
