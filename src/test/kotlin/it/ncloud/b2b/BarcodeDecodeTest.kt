package it.ncloud.b2b

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The scanner's decode step on grey frames drawn in the test with ZXing's encoder. */
class BarcodeDecodeTest {
    /** A white frame with the code drawn black; [turn] draws it a quarter turned, as a portrait camera sees it. */
    private fun frame(text: String, format: BarcodeFormat, w: Int, h: Int, turn: Boolean = false): Triple<ByteArray, Int, Int> {
        val m = MultiFormatWriter().encode(text, format, w, h)
        val (fw, fh) = if (turn) h to w else w to h
        val out = ByteArray(fw * fh) { -1 }
        for (y in 0 until h) for (x in 0 until w) if (m.get(x, y)) {
            if (turn) out[x * fw + y] = 0 else out[y * fw + x] = 0
        }
        return Triple(out, fw, fh)
    }

    @Test
    fun decodesSupportedCodesUprightAndTurned() {
        val (ean, ew, eh) = frame("5901234123457", BarcodeFormat.EAN_13, 320, 120)
        assertEquals("5901234123457", decodeBarcode(ean, ew, eh))
        val (qr, qw, qh) = frame("ITEM-0042", BarcodeFormat.QR_CODE, 200, 200)
        assertEquals("ITEM-0042", decodeBarcode(qr, qw, qh))
        val (code128, cw, ch) = frame("AB-12345", BarcodeFormat.CODE_128, 360, 120, turn = true)
        assertEquals("AB-12345", decodeBarcode(code128, cw, ch))
        assertNull(decodeBarcode(ByteArray(100 * 100) { -1 }, 100, 100))
    }
}
