package it.ncloud.b2b

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * Base of the screen tests: starts the local server from stubs/ on a free port, points the app's directory
 * setting at it, then launches the real MainActivity (through B2BApp) and drives it through its screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer

    private val serverRule = object : ExternalResource() {
        override fun before() {
            // Each test has a new Application, but the lifecycle library keeps the first in a static factory that
            // would give AppModel the first test's application (and its database); drop it.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // FileProvider keeps its paths, made from the first test's files folder, in a static cache.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            server = StubServer.start(0)
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("b2b.prefs", Context.MODE_PRIVATE).edit()
                .putString("DirectoryURL", server.directoryURL).commit()
        }
        override fun after() = server.stop()
    }
    // The v2 rule queues the composition's effects for the main thread. The first rule's unconfined dispatcher resumed a
    // LaunchedEffect on the IO thread that ended its withContext, and the UI work it then did there failed at random.
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(serverRule).around(compose)

    val model: AppModel get() = ViewModelProvider(compose.activity)[AppModel::class.java]

    fun tag(t: String): SemanticsNodeInteraction = compose.onNodeWithTag(t, useUnmergedTree = true)

    fun waitTag(t: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithTag(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitText(text: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Picks a year in the Orders tab's period menu once the history is loaded, and waits for its orders. */
    fun period(year: Int) {
        compose.waitUntil(30_000) { !model.isLoadingOrders }
        tag("orders.period").performClick()
        tag("orders.period.$year").performClick()
        compose.waitUntil(30_000) { !model.isLoadingOrders }
    }

    /** Opens the Orders tab's invoices in the year of buyer2's due INV-7003 (ordered 20 days ago) and waits for it. */
    fun openInvoices() {
        tag("tab.orders").performClick()
        period(LocalDate.now().minusDays(20).year)
        tag("orders.invoices").performClick()
        waitTag("invoice.pay.INV-7003")
    }

    /** Scrolls the payment list to [t] once it is there. */
    fun show(t: String): SemanticsNodeInteraction {
        compose.waitUntil(30_000) { runCatching { tag("payment.list").performScrollToNode(hasTestTag(t)) }.isSuccess }
        return tag(t)
    }

    /** Closes and opens the app again: a new AppModel starts from the stored data and reaches the tabs. */
    fun restart() {
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        compose.waitUntil(30_000) { model.stage == AppModel.Stage.Ready }
    }

    /** Types the company code, login ID and password into the setup screen and signs in. */
    fun enterSetup(code: String, id: String, password: String) {
        waitTag("setup.signIn")
        if (code.isNotEmpty()) tag("setup.companyCode").performTextInput(code)
        if (id.isNotEmpty()) tag("setup.loginId").performTextInput(id)
        if (password.isNotEmpty()) tag("setup.password").performTextInput(password)
        tag("setup.signIn").performClick()
    }

    /** Signs in as a seeded customer and waits for the first sync to end on the main tabs. */
    fun signIn(id: String = "buyer2", password: String = "cedar2") {
        enterSetup("ACME", id, password)
        compose.waitUntil(60_000) { model.stage == AppModel.Stage.Ready || model.stage == AppModel.Stage.SelectShipTo }
        if (model.stage == AppModel.Stage.SelectShipTo) {
            waitTag("shipTo.start")
            tag("shipTo.start").performClick()
            compose.waitUntil(30_000) { model.stage == AppModel.Stage.Ready }
        }
        compose.waitForIdle()
    }
}
