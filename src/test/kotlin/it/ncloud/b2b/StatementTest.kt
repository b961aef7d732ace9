/*
 * Each launch the statement screen makes is read back from Robolectric's record of the test
 * activity's started intents, so viewing and sharing are checked as intents, not as other apps
 * opening.
 */
package it.ncloud.b2b

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The statement PDF is fetched, opened and shared; offline, the saved copy shows as stale. */
class StatementTest : AppTest() {
    @Test fun fetchOpenShareAndStaleCopy() {
        signIn("buyer2", "cedar2")
        tag("home.statement").performClick()
        waitTag("statement.open")
        tag("statement.stale").assertDoesNotExist()
        tag("statement.open").performClick()
        // nextStartedActivity takes a recorded intent off the list, so the share check below
        // cannot pick up this view intent.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(provider, view.data!!.authority)

        tag("statement.share").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(provider, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // With the server stopped the reload cannot fetch, yet the copy saved earlier must keep
        // the open button.
        server.stop()
        tag("statement.reload").performClick()
        waitTag("statement.stale")
        tag("statement.open").assertExists()
    }

    private val provider = "it.ncloud.b2b.fileprovider"
}
