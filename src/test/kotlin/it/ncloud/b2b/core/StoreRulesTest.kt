/*
 * Gives each test a new local store on an in-memory database with the app schema, as JUnit makes a
 * fresh instance per test. It checks synced-row import, barcode lookup and the outbox, the last
 * with a fake OrderAPI and a clock the test moves.
 */
package it.ncloud.b2b.core

import it.ncloud.b2b.SCHEMA
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val store = LocalStore(Database.inMemory()).apply { bootstrap(SCHEMA) }

    private fun item(vararg fields: Pair<String, Any>): Map<String, SQLValue> =
        fields.associate { (k, v) -> k to if (v is Int) sqlInt(v) else sqlText(v.toString()) }

    @Test
    fun applyMapsAliasesConvertsDatesAndDeletes() {
        val applied = store.apply(listOf(
            item("Seq" to 1, "ID" to "A-1", "SDateStr" to "/Date(1767225600000)/", "MDate" to "/Date(1767225600000-0500)/", "IsDeleted" to 0),
            item("Seq" to 2, "ID" to "A-2"),
            item("ID" to "no key"),
        ), SyncDomain.ITEM)
        // Only rows with a Seq count. ID lands in ItemID and MDate in ModifiedDate, and both
        // /Date(...)/ values become yyyyMMdd text, the one with a -0500 suffix a day earlier.
        assertEquals(2, applied)
        val row = store.db.query("SELECT ItemID, SDateStr, ModifiedDate FROM Item WHERE Seq = 1;").single()
        assertEquals(listOf("A-1", "20260101", "20251231"), row.values.map { it.stringValue })
        // IsDeleted 1 removes row 2 instead of updating it.
        store.apply(listOf(item("Seq" to 2, "IsDeleted" to 1)), SyncDomain.ITEM)
        assertEquals(1, store.count(SyncDomain.ITEM))
    }

    @Test
    fun barcodeResolverOrder() {
        store.db.execute("""
            INSERT INTO Item (Seq, ItemID, PackCount, ModelNo, IsActive) VALUES
              (1, 'SKU-1', 6, '0000012345678', 1), (2, 'SKU-2', 0, 'ABC-9', 1), (3, 'SKU-3', 1, NULL, 0), (4, 'SKU-4', 1, NULL, 1);
            INSERT INTO ItemBarcode (Seq, ItemSeq, Barcode, Qty) VALUES (10, 4, '0012345', '12'), (11, 3, '999', '1');
        """)
        val resolver = BarcodeResolver(store)
        val barcode = BarcodeResolver.Match(4, 12, BarcodeResolver.Match.Source.BARCODE)
        // Barcodes match with leading zeros ignored, so 12345 finds 0012345 and 12345678 finds
        // item 1's model number. Quantity is the barcode row's Qty, else PackCount, with 0 counted
        // as 1. Model numbers and IDs match trimmed in any case, and inactive item 3's barcode
        // finds nothing.
        assertEquals(barcode, resolver.resolve("0012345"))
        assertEquals(barcode, resolver.resolve("12345"))
        assertEquals(BarcodeResolver.Match(1, 6, BarcodeResolver.Match.Source.BARCODE), resolver.resolve("12345678"))
        assertEquals(BarcodeResolver.Match(2, 1, BarcodeResolver.Match.Source.BARCODE), resolver.resolve(" abc-9 "))
        assertEquals(BarcodeResolver.Match(1, 6, BarcodeResolver.Match.Source.ITEM_ID), resolver.resolve("sku-1"))
        assertNull(resolver.resolve("999"))
        assertNull(resolver.resolve(" "))
    }

    @Test
    fun outboxFlushSendsRefusesAndRetriesLater() = runBlocking {
        val seqs = listOf("ok", "refused", "offline").map { uid ->
            store.createOrder(uid, "acme", "20260601").also { store.enqueue(it, "{\"OrderID\":\"$uid\"}") }
        }
        var offline = true
        val api = object : OrderAPI {
            override suspend fun submit(item: OutboxItem): OrderReceipt = when (item.clientOrderUID) {
                "refused" -> throw SubmitError.Permanent("no")
                "offline" -> if (offline) throw IOException("down") else OrderReceipt(801, "T801")
                else -> OrderReceipt(800, "T800")
            }
        }
        var now = Date(1_780_000_000_000)
        val queue = OutboxQueue(store, api, "ACME") { now }
        // The first flush sends ok and marks refused failed with the Permanent message. It keeps
        // offline queued as a retry after its IOException, and the sent order takes the receipt's
        // T800 as OrderID.
        val first = queue.flush()
        assertEquals(listOf(seqs[0]), first.sent)
        assertEquals(listOf(OutboxQueue.Failure(seqs[1], "no")), first.failed)
        assertEquals(listOf(seqs[2]), first.retrying.map { it.orderSeq })
        assertEquals(listOf(OrderStatus.SENT, OrderStatus.FAILED, OrderStatus.QUEUED), seqs.map { store.orderStatus(it) })
        assertEquals("T800", store.order(seqs[0])?.get("OrderID")?.stringValue)
        assertEquals(1, store.pendingOutboxCount())

        offline = false
        // Even with the API reachable, a flush at the same clock does nothing; 61 seconds later
        // the queued order is sent.
        assertEquals(OutboxQueue.FlushReport.EMPTY, queue.flush())
        now = Date(now.time + 61_000)
        assertEquals(listOf(seqs[2]), queue.flush().sent)
        assertEquals(0, store.pendingOutboxCount())
    }
}
