/*
 * Runs AppModel against a local StubServer started on a free port for each test. The server's
 * directory URL is written to preferences before the model is built, so start() finds it. The
 * model's coroutines resume on the main looper, which Robolectric only runs when asked. await
 * therefore idles that looper in a polling loop, and onMain runs suspending model calls there
 * through it. The tests cover a refused sign-in, a failed sync, and the cart and order paths of a
 * signed-in buyer.
 */
package it.ncloud.b2b

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import it.ncloud.b2b.core.CatalogItem
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** AppModel's branches against the local server in stubs/, which the directory URL setting points at. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val app: B2BApp = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer
    private lateinit var model: AppModel

    @Before fun start() {
        server = StubServer.start(0)
        // commit writes the preference synchronously, so the URL is stored before AppModel reads
        // it.
        app.getSharedPreferences("b2b.prefs", Context.MODE_PRIVATE).edit().putString("DirectoryURL", server.directoryURL).commit()
        model = AppModel(app)
        model.start()
        // With no stored session, start ends on the setup stage.
        await { model.stage == AppModel.Stage.Setup }
    }

    @After fun stop() = server.stop()

    /** Runs the main looper (where the model's coroutines resume) until [done]. */
    private fun await(done: () -> Boolean) {
        // Polls for up to 30 s, then fails with the current stage in the message.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; stage ${model.stage}" }
            // Runs the main-looper tasks queued so far; the short sleep leaves time for the
            // server's replies to arrive.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <T> onMain(block: suspend () -> T): T {
        // Dispatchers.Main queues block on the main looper, so it only runs while await idles that
        // looper.
        val call = CoroutineScope(Dispatchers.Main).async { block() }
        await { call.isCompleted }
        // The call has already completed here, so await returns its result or rethrows its
        // exception without blocking.
        return runBlocking { call.await() }
    }

    private fun signIn(code: String, id: String, password: String): AppModel.Stage {
        model.companyCode = code; model.loginID = id; model.password = password
        model.signIn()
        // Sign-in may be followed by a sync, so this waits for both to end before reading the
        // stage.
        await { !model.isSigningIn && model.stage != AppModel.Stage.Syncing }
        return model.stage
    }

    /**
     * Looks up the item by seq as of the model's today; throws if the repository or the item is
     * absent.
     */
    private fun item(seq: Int): CatalogItem = model.repo!!.item(seq, model.today)!!

    @Test fun unknownCompanyIsRefused() {
        assertEquals(AppModel.Stage.Setup, signIn("NOPE", "buyer1", "harbor1"))
        assertEquals(L.error.invalidCredentials, model.authError)
        assertNull(model.session)
    }

    @Test fun syncThatFailsEndsInFailed() {
        // Starting and then stopping a server gives an address where nothing listens.
        val gone = StubServer.start(0).also { it.stop() }
        model.baseURLText = gone.apiURL
        model.runSync()
        await { model.stage is AppModel.Stage.Failed }
        // A failed sync leaves no style groups loaded.
        assertTrue(model.styleGroups.isEmpty())
    }

    @Test fun refusedOrderAndReorderOfLinesThatNoLongerMap() {
        signIn("ACME", "buyer1", "harbor1")
        model.startWithSelectedShipTo()
        assertEquals(AppModel.Stage.Ready, model.stage)
        model.addQty(item(1).packCount, item(1))
        model.addQty(item(2).packCount, item(2))
        // The quantity limit of item 6 (24) blocks the order before it is sent.
        model.setQty(30, item(6))
        assertTrue(onMain { model.submitOrder() } is SubmitOutcomeUi.Rejected)
        model.setQty(0, item(6))
        // The server refuses a ship-to of another customer; the cart stays.
        val refused = onMain { model.submitOrder(AppModel.OrderOptions(deliveryAddrSeq = 1004)) }
        assertTrue("$refused", refused is SubmitOutcomeUi.Queued && refused.reason.contains("Ship-to"))
        // Only items 1 and 2 count as lines; item 6 was set back to 0.
        assertEquals(2, model.cart.lineCount)
        // Item 4 of server order S9001 has left the catalog: item 1 is added back, item 4 reported.
        model.clearCart()
        // Picks the year of a day 40 days back, the year the history is loaded for.
        model.historyPeriod = LocalDate.now().minusDays(40).year.toString()
        model.loadOrderHistory()
        await { !model.isLoadingOrders && model.orderHistory.any { it.orderID == "S9001" } }
        // Removes item 4 from the local database directly, so that line of the old order no longer
        // maps to a catalog item.
        model.store!!.db.execute("DELETE FROM Item WHERE Seq = 4;")
        val result = onMain { model.reorder(model.orderHistory.first { it.orderID == "S9001" }) }
        assertEquals(1, result.added)
        assertEquals(listOf("#4"), result.skipped)
        // The cart was cleared before the reorder, so item 1's quantity of 12 comes only from the
        // reordered line.
        assertEquals(12, model.cart.qty(1))
    }
}
