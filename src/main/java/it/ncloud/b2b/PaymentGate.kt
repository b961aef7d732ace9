/*
 * Keeps per-invoice settlement timestamps in a private SharedPreferences store, and leaves
 * building the keys and filtering the entries to SettledMemory. Reads take a snapshot of the Long
 * entries. Writes prune that snapshot, add one slot stamped with now, and rewrite the whole store.
 */
package it.ncloud.b2b

import android.content.Context
import android.content.SharedPreferences
import it.ncloud.b2b.core.SettledMemory

/**
 * Memoria delle fatture pagate, salvata in SharedPreferences; le regole sono in [SettledMemory].
 */
object PaymentGate {
    private const val PREFS = "b2b.paymentGate.v2"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Entries whose value is not a Long are skipped here, so the next rewrite also erases them.
     */
    private fun snapshot(context: Context): Map<String, Long> =
        prefs(context)
            .all
            .mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }
            .toMap()

    fun settledInvoiceSeqs(
        context: Context,
        company: String,
        customer: Int,
        now: Long = System.currentTimeMillis(),
    ): Set<Int> = SettledMemory.live(snapshot(context), company, customer, now)

    fun rememberSettled(
        context: Context,
        company: String,
        customer: Int,
        invoiceSeq: Int,
        now: Long = System.currentTimeMillis(),
    ) {
        // If SettledMemory refuses this combination, the store is left untouched.
        if (!SettledMemory.canRemember(company, customer, invoiceSeq)) return
        val next = SettledMemory.prune(snapshot(context), now) +
            (SettledMemory.slot(company, customer, invoiceSeq) to now)
        // Android applies clear() before the puts in the same editor, so the store ends up holding
        // exactly next.
        val editor = prefs(context).edit().clear()
        next.forEach { (key, ts) -> editor.putLong(key, ts) }
        editor.apply()
    }

    /** Cancella tutta la memoria. */
    fun reset(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
