package it.ncloud.b2b.core

import it.ncloud.b2b.SCHEMA
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** What the job tests don't take of the core sync client, against the local server in stubs/ on a free port. */
@RunWith(RobolectricTestRunner::class)
class CoreClientsTest {
    private val server = StubServer.start(0)

    @After fun stop() = server.stop()

    @Test fun priceCodesPageAndImagesResolveToTheServer() {
        val store = LocalStore(Database.inMemory()).apply { bootstrap(SCHEMA) }
        val sync = OrderPadSyncAPI(OrderPadSyncAPI.Configuration(URI(server.apiURL), 1, 101, pageSize = 2))
        val report = runBlocking { SyncEngine(sync, store).run() }
        assertTrue(report.failed.toString(), report.isComplete)
        assertEquals(5, report.rowCounts[SyncDomain.PRICE_CODE])      // three pages of two
        assertEquals(URI(server.base), ItemImageURLBuilder.resolve(store, 1)?.base)
    }
}
