/*
 * reseed restarts the stub server on its same port with an edited copy of the seed. The test first
 * empties the Item table, so the first sync fails with the no-items message and leads back to
 * setup. It then restores the plain seed and signs in again. A customer with two ship-to addresses
 * chooses the second, and More still shows that choice.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import stubs.StubServer

/** Restarts the local server on its port with its seed changed by [edit]. */
fun AppTest.reseed(edit: (JSONObject) -> Unit) {
    // The seed is reread from stubs/seed.json on every call, so edits never accumulate, and reseed
    // {} restores the original.
    val seed = JSONObject(File("stubs/seed.json").readText()).also(edit)
    // The edited seed goes to a temp file that is removed when the JVM exits.
    val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
    // Keeping the port means the app's stored server address still reaches the new server.
    val port = URI(server.base).port
    // The old server is stopped first so its port is free to reuse.
    server.stop()
    server = StubServer.start(port, file)
}

/** The first sync, its failure screen back to setup, then the ship-to choice of a customer with two addresses. */
class FirstSyncTest : AppTest() {
    @Test fun firstSync() {
        // An empty Item array is enough to make the first sync fail.
        reseed { it.getJSONObject("tables").put("Item", JSONArray()) }
        enterSetup("ACME", "buyer1", "harbor1")
        waitTag("sync.note")
        waitTag("setup.failure")
        tag("setup.failure").assertTextEquals(L.setup.noItems)
        tag("setup.backToSetup").performClick()

        reseed {}
        waitTag("setup.signIn")
        // Only the password is typed again; the company and login id are not reentered.
        tag("setup.password").performTextInput("harbor1")
        tag("setup.signIn").performClick()
        // The full first sync can be slow, hence the 60 s wait.
        waitTag("shipTo.1002", 60_000)
        // Address 1001 is selected before any choice is made.
        tag("shipTo.1001").assertIsSelected()
        tag("shipTo.1002").performClick().assertIsSelected()
        tag("shipTo.start").performClick()
        waitTag("tab.more")
        tag("tab.more").performClick()
        tag("more.list").performScrollToNode(hasTestTag("more.shipTo.1002"))
        tag("more.shipTo.1002").assertIsSelected()
    }
}
