/*
 * Pays INV-7003 by check through the image picker. Each side's picker request is answered with a
 * content URI whose bytes are registered on the shadow content resolver. A front that is not a
 * JPEG gets check.error, and nothing reaches the server. A second attempt with two JPEG sides
 * uploads both, and the server keeps them byte for byte.
 */
package it.ncloud.b2b

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performClick
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Photos of both sides of a check are picked and uploaded; a file that isn't a JPEG is refused. */
class CheckPaymentTest : AppTest() {
    /**
     * A small JPEG from the stub server. It is used for the back in both attempts and for the
     * front in the second.
     */
    private val photo = StubServer.image(3, 64, 32, "jpg")

    @Test fun payByCheck() {
        signIn()
        openInvoices()
        tag("invoice.pay.INV-7003").performClick()

        // The back is still the valid photo, so the refusal can only come from the front.
        sendCheck("not a photo".toByteArray())
        waitTag("check.error")
        assertTrue(server.checkImages.isEmpty())

        // Back returns to the method choice, so check can be chosen again.
        tag("payment.back").performClick()
        sendCheck(photo)
        waitTag("check.sent")
        assertEquals(2, server.checkImages.size)
        // Each stored name carries the invoice number between underscores.
        assertTrue(server.checkImages.keys.all { "_7003_" in it })
        server.checkImages.values.forEach { assertArrayEquals(photo, it) }
    }

    /** Chooses check, picks [front] and the photo for the back through the picker, and sends. */
    private fun sendCheck(front: ByteArray) {
        click("payment.method.check")
        waitTag("check.notice")
        choose("check.front", front)
        choose("check.back", photo)
        click("check.send")
    }

    private fun choose(side: String, bytes: ByteArray) {
        click("$side.choose")
        // The click on choose recorded the picker launch, and taking it here consumes it, so each
        // choose must follow its own click.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // The side and size go into the URI, so the front and back register different streams even
        // when their bytes are equal.
        val uri = Uri.parse("content://picked/$side/${bytes.size}")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // RESULT_OK with the URI as data is how a picker answers.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The preview must appear before the next step, which confirms the picked bytes were read.
        show("$side.preview")
    }

    private fun click(t: String) = show(t).performClick()
}
