package it.ncloud.b2b.core

import it.ncloud.b2b.SCHEMA
import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The core HTTP clients against the local stand-in server in stubs/, started on a free port. */
@RunWith(RobolectricTestRunner::class)
class CoreClientsTest {
    private lateinit var server: StubServer
    private lateinit var api: URI
    private val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
    private val tmp: File by lazy { Files.createTempDirectory("clients").toFile() }

    @Before fun start() { server = StubServer.start(0); api = URI(server.apiURL) }
    @After fun stop() { server.stop(); tmp.deleteRecursively() }

    private inline fun <reified T : Throwable> fails(block: () -> Unit) {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected ${T::class.simpleName}, got $e", e is T)
    }

    /** A store with the app's schema, synced from the server for customer 101. */
    private fun syncedStore(pageSize: Int = 2000): Pair<LocalStore, SyncEngine.Report> {
        val store = LocalStore(Database.inMemory()).apply { bootstrap(SCHEMA) }
        val sync = OrderPadSyncAPI(OrderPadSyncAPI.Configuration(api, 1, 101, pageSize = pageSize))
        return store to runBlocking { SyncEngine(sync, store).run() }
    }

    @Test fun companyDirectory() = runBlocking {
        val dir = CompanyDirectory(URI(server.directoryURL), "key")
        val company = dir.lookup(" acme ")
        assertEquals("ACME", company.code)
        assertEquals(api, company.apiBaseURL)
        fails<CompanyDirectory.LookupError.UnknownCode> { runBlocking { dir.lookup("NOPE") } }
        fails<CompanyDirectory.LookupError.NotApproved> { runBlocking { dir.lookup("PENDING") } }
    }

    @Test fun customerLogin() = runBlocking {
        val auth = CustomerLoginAuth(api, 1)
        val session = auth.signIn("buyer1", "harbor1")
        assertEquals(101, session.customerSeq)
        assertTrue(session.isAuthenticated)
        fails<AuthError.InvalidCredentials> { runBlocking { auth.signIn("buyer1", "wrong") } }
    }

    @Test fun syncIntoLocalStore() {
        val (store, report) = syncedStore(pageSize = 2)
        assertTrue(report.failed.toString(), report.isComplete)
        assertEquals(5, report.rowCounts[SyncDomain.PRICE_CODE])      // three pages of two
        assertEquals(listOf(101), store.db.query("SELECT Seq FROM Customer;").map { it["Seq"]?.intValue })
        assertEquals(listOf("APPAREL", "ACCESS"), CatalogRepository(store).rootCategories().map { it.id })
        assertEquals(URI(server.base), ItemImageURLBuilder.resolve(store, 1)?.base)
    }

    @Test fun outboxSendsOrders() = runBlocking {
        val store = syncedStore().first
        val repo = CatalogRepository(store)
        fun queue(addr: Int): Int {
            val uid = java.util.UUID.randomUUID().toString()
            val pricing = PricingEngine.calculate(PricingInput(today, repo.customer(101), listOf(ItemRow(1, "TEE")),
                repo.loadPriceCodes(), repo.loadTierPrices(), listOf(CartLine(1, BigDecimal(12)))))
            val header = OrderPayloadBuilder.Header(1, 101, 0, uid, today, salesmanSeq = 7, deliveryAddrSeq = addr, terms = 1, shipMethod = 1)
            val seq = store.createOrder(uid, "ACME", today, OrderStatus.QUEUED)
            store.enqueue(seq, OrderPayloadBuilder.makeJSON(header, pricing))
            return seq
        }
        val good = queue(1001)
        val bad = queue(1004)                                        // customer 102's address
        val report = OutboxQueue(store, OrderPadOrderAPI(OrderPadOrderAPI.Configuration(api, 1)), "ACME").flush()
        assertEquals(listOf(good), report.sent)
        assertEquals(listOf(bad), report.failed.map { it.orderSeq })
        assertEquals(OrderStatus.SENT, store.orderStatus(good))
        assertEquals(OrderStatus.FAILED, store.orderStatus(bad))
        val orderID = store.order(good)?.get("OrderID")?.stringValue.orEmpty()
        assertTrue(orderID, orderID.startsWith("T"))
        val history = OrderHistoryAPI(api, 1, 101, "C101", 7).fetch("")
        assertEquals("126.00", history.first { it.orderID == orderID }.amount.toPlainString())
    }

    @Test fun orderHistory() = runBlocking {
        val history = OrderHistoryAPI(api, 1, 101, "C101", 7)
        assertEquals(setOf("S9001", "S9002", "S9003"), history.fetch("").map { it.orderID }.toSet())
        assertEquals(setOf(7001, 7002), history.invoices("").map { it.invoiceSeq }.toSet())
        assertEquals(listOf(1, 4), history.detail(9001).map { it.itemSeq })
        assertEquals(BigDecimal("152.00"), history.invoiceDetail(7001)[1].amount)
    }

    @Test fun paymentMethods() = runBlocking {
        val options = PaymentMethodsAPI(api, "key").fetch()!!
        assertTrue(options.card && options.ach && options.check)
    }

    @Test fun invoicePaymentIntent() = runBlocking {
        val pay = InvoicePaymentAPI(api, "key")
        val ready = (pay.start(1, 101, 7001, "card", "inv7001-a") as InvoicePaymentAPI.Outcome.Success).ready
        assertEquals(27800, ready.amount)
        assertTrue(ready.clientSecret.isNotEmpty() && ready.publishableKey.isNotEmpty())
        assertEquals(InvoicePaymentAPI.Outcome.Failed(InvoicePaymentAPI.Failure.NothingDue), pay.start(1, 101, 7002, "card", "k2"))
        assertEquals(InvoicePaymentAPI.Outcome.Failed(InvoicePaymentAPI.Failure.InvoiceNotFound), pay.start(1, 101, 7003, "ach", "k3"))
    }

    @Test fun paymentsList() = runBlocking {
        InvoicePaymentAPI(api, "key").start(1, 101, 7001, "card", "inv7001-a")
        val rows = PaymentsAPI(api, "key").fetch(1, 101)!!
        assertEquals(setOf(7002, 7001), rows.map { it.invoiceSeq }.toSet())
        assertEquals(setOf(7002), PaymentsAPI.settledInvoiceSeqs(rows))   // a started payment stays unpaid
    }

    @Test fun checkImageUpload() = runBlocking {
        val checks = CheckImageAPI(api, "key", 1)
        val jpeg = StubServer.image(1, 40, 20, "jpg")
        assertTrue(checks.upload(jpeg, 7001, CheckImageAPI.Side.FRONT).startsWith("/Upload/Check/1_7001_1_"))
        fails<CheckImageAPI.UploadError.BadFile> { runBlocking { checks.upload(byteArrayOf(1, 2, 3), 7001, CheckImageAPI.Side.BACK) } }
        fails<CheckImageAPI.UploadError.InvoiceNotFound> { runBlocking { checks.upload(jpeg, 99, CheckImageAPI.Side.FRONT) } }
    }

    @Test fun statementPdf() = runBlocking {
        val statement = StatementAPI(URI(server.base), 101, "ACME", tmp)
        assertTrue(statement.fetch().readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF-") && "INV-7001" in it })
        assertTrue(statement.cached() != null)
        fails<StatementAPI.StatementError.Unreachable> { runBlocking { StatementAPI(URI(server.base), 999, "ACME", tmp).fetch() } }
    }

    @Test fun itemAndBannerImages() = runBlocking {
        val urls = ItemImageURLBuilder.resolve(syncedStore().first, 1)!!
        val fetcher = HttpImageFetcher()
        assertEquals(0xFF.toByte(), fetcher.fetch(urls.thumbnail(3))!![0])                 // JPEG
        assertEquals('P'.code.toByte(), fetcher.fetch(URI("${server.base}/B2BBannerImg.ashx?seq=1"))!![1])  // PNG
        assertNull(fetcher.fetch(urls.full(404)))
    }

    @Test fun catalogDownload() = runBlocking {
        val store = syncedStore().first
        val files = CatalogFileStore(File(tmp, "Catalogs"), HttpCatalogDownloader())
        val entry = CatalogRepository(store).catalogs(today).first()
        val pdf = files.fetch(entry, URI(server.base))!!
        assertEquals(entry.fileSize.toLong(), pdf.length())
        assertNull(files.fetch(entry.copy(seq = 99, fileUrl = "/Upload/Catalog/none.pdf", fileName = "none.pdf"), URI(server.base)))
    }
}
