/*
 * Each test builds its own client. The first syncs into an in-memory store with two-row pages and
 * checks counts and the image base. The second points the client at a throwaway JDK server whose
 * 200 reply is HTML.
 */
package it.ncloud.b2b.core

import com.sun.net.httpserver.HttpServer
import it.ncloud.b2b.SCHEMA
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** What the screen tests don't take of the core sync client, against the local server in stubs/ on a free port. */
@RunWith(RobolectricTestRunner::class)
class CoreClientsTest {
    private val server = StubServer.start(0)

    @After fun stop() = server.stop()

    @Test fun priceCodesPageAndImagesResolveToTheServer() {
        val store = LocalStore(Database.inMemory()).apply { bootstrap(SCHEMA) }
        val sync = OrderPadSyncAPI(OrderPadSyncAPI.Configuration(URI(server.apiURL), 1, 101, pageSize = 2))
        val report = runBlocking { SyncEngine(sync, store).run() }
        assertTrue(report.failed.toString(), report.isComplete)
        // The server sets HasMore while page start plus size is below the row count. Pages start
        // at 0, 2 and 4, and the third holds one row and ends paging, so five rows take three
        // requests.
        assertEquals(5, report.rowCounts[SyncDomain.PRICE_CODE])      // three pages of two
        assertEquals(URI(server.base), ItemImageURLBuilder.resolve(store, 1)?.base)
    }

    @Test fun aPagedBodyThatIsNotJsonIsADecodeError() {
        val html = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        html.createContext("/") { ex -> val page = "<html>busy</html>".toByteArray(); ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) } }
        html.start()
        try {
            val sync = OrderPadSyncAPI(OrderPadSyncAPI.Configuration(URI("http://127.0.0.1:${html.address.port}/api/"), 1, 101))
            // A 200 reply whose body is not JSON must surface as a Decode error, not as a
            // transport or HTTP error.
            assertThrows(OrderPadSyncAPI.APIError.Decode::class.java) { runBlocking { sync.fetch(SyncDomain.PRICE_CODE, "19000101", 1, 2) } }
        } finally {
            html.stop(0)
        }
    }
}
