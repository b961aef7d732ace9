/*
 * Sends due outbox orders through the API and records each outcome in the local store. flush lets
 * only one run at a time per instance; flushOnce loads the due items for the company and submits
 * them one by one. A success marks the order SENT and drops its entry. A generic error reschedules
 * the entry with backoff, and a permanent error marks the order FAILED. A revoked device stops the
 * loop. Each outcome is collected into a FlushReport.
 */
package it.ncloud.b2b.core

import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coda outbox degli ordini.
 *
 * Errori **transitori** riprogrammano la voce a now + backoff (in base ai tentativi già fatti)
 * e l'ordine torna QUEUED.
 * Errori **permanenti** marcano FAILED e rimuovono la voce. Su [SubmitError.DeviceRevoked]
 * l'ordine torna QUEUED e il flush si ferma. Un flush concorrente è no-op.
 */
class OutboxQueue(
    private val store: LocalStore,
    private val api: OrderAPI,
    private val companyCode: String,
    private val now: () -> Date = { Date() },
) {
    // Set by compareAndSet in flush and cleared in its finally block, so it is reset even when
    // flushOnce throws.
    private val isFlushing = AtomicBoolean(false)

    data class Failure(val orderSeq: Int, val reason: String)
    data class FlushReport(
        val sent: List<Int> = emptyList(),
        val duplicates: List<Int> = emptyList(),
        val retrying: List<Failure> = emptyList(),
        val failed: List<Failure> = emptyList(),
        val warnings: Map<Int, List<OrderWarning>> = emptyMap(),
        val deviceRevoked: Boolean = false,
    ) {
        // Duplicates count as successes, so 3 sent plus 1 duplicate gives 4.
        val successCount: Int get() = sent.size + duplicates.size
        companion object { val EMPTY = FlushReport() }
    }

    /** Accoda il payload JSON dell'ordine. */
    suspend fun enqueue(orderSeq: Int, payloadJSON: String): Int = withContext(Dispatchers.IO) {
        store.enqueue(orderSeq, payloadJSON)
    }

    suspend fun pendingCount(): Int = withContext(Dispatchers.IO) { store.pendingOutboxCount() }

    /** Invia gli elementi **scaduti**. No-op se già in corso. */
    suspend fun flush(): FlushReport {
        // A caller that arrives while a flush is running gets EMPTY at once and does not wait.
        if (!isFlushing.compareAndSet(false, true)) return FlushReport.EMPTY
        return try { flushOnce() } finally { isFlushing.set(false) }
    }

    private suspend fun flushOnce(): FlushReport {
        val sent = mutableListOf<Int>()
        val duplicates = mutableListOf<Int>()
        val retrying = mutableListOf<Failure>()
        val failed = mutableListOf<Failure>()
        val warnings = mutableMapOf<Int, List<OrderWarning>>()

        // If loading fails, the flush reports nothing; cancellation is rethrown so it is not
        // swallowed as an ordinary error.
        val items = try {
            withContext(Dispatchers.IO) { store.dueOutboxItems(now(), companyCode) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FlushReport.EMPTY
        }

        for (item in items) {
            try {
                // Setting SENDING is best-effort, so a store error here does not stop the submit.
                quietly { store.setOrderStatus(item.orderSeq, OrderStatus.SENDING) }
                val receipt = api.submit(item)
                // This block is not wrapped by quietly, so a store error here falls into the
                // generic catch below and schedules a retry.
                withContext(Dispatchers.IO) {
                    store.setOrderStatus(item.orderSeq, OrderStatus.SENT, receipt.orderID, receipt.orderSeq)
                    store.removeOutbox(item.seq)
                }
                if (receipt.isDuplicate) duplicates += item.orderSeq else sent += item.orderSeq
                if (receipt.warnings.isNotEmpty()) warnings[item.orderSeq] = receipt.warnings
            } catch (e: SubmitError.DeviceRevoked) {
                // The loop ends here; later items stay in the store as they were, and the report
                // keeps the results gathered so far.
                quietly { store.setOrderStatus(item.orderSeq, OrderStatus.QUEUED) }
                return FlushReport(sent, duplicates, retrying, failed, warnings, deviceRevoked = true)
            } catch (e: SubmitError.Permanent) {
                quietly { store.setOrderStatus(item.orderSeq, OrderStatus.FAILED) }
                quietly { store.removeOutbox(item.seq) }
                failed += Failure(item.orderSeq, e.reason)
            } catch (e: CancellationException) {
                // Must come before the generic catch, or cancellation would be handled as a
                // transient error.
                throw e
            } catch (e: Exception) {
                val reason = e.toString()
                // Attempts is clamped to the last index: 2 attempts picks 900s (retry at now + 15
                // min), and 9 attempts picks 24h.
                val delay = backoff[minOf(item.attempts, backoff.size - 1)]
                val next = Date(now().time + delay.inWholeMilliseconds)
                quietly { store.scheduleRetry(item.seq, next, reason) }
                quietly { store.setOrderStatus(item.orderSeq, OrderStatus.QUEUED) }
                retrying += Failure(item.orderSeq, reason)
            }
        }
        return FlushReport(sent, duplicates, retrying, failed, warnings, deviceRevoked = false)
    }

    // Swallows every store error except cancellation, so a failed status write cannot abort
    // handling of the current item.
    private suspend fun quietly(body: () -> Unit) {
        try { withContext(Dispatchers.IO) { body() } } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    companion object {
        // Backoff: 1m, 5m, 15m, 1h, 6h, 24h (cap).
        val backoff = listOf(60.seconds, 300.seconds, 900.seconds, 3600.seconds, 21600.seconds, 86400.seconds)
    }
}
