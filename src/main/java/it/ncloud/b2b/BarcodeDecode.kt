package it.ncloud.b2b

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * The ZXing formats of [BarcodeSymbologies.supported]. ZXing has no ITF_14 of its own: a 14-digit
 * ITF code is read as ITF, which the list also holds.
 */
internal val scanFormats: List<BarcodeFormat> =
    BarcodeSymbologies.supported.mapNotNull { name -> BarcodeFormat.entries.firstOrNull { it.name == name } }

/**
 * Decodes one camera frame. [luminance] starts with the frame's [width] × [height] grey plane, as
 * NV21 preview frames do. The frame is read as it is, then turned a quarter, so a 1D code held
 * across a portrait screen still reads. Returns the code's text, or null when none of
 * [scanFormats] is found.
 */
fun decodeBarcode(luminance: ByteArray, width: Int, height: Int): String? {
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to scanFormats, DecodeHintType.TRY_HARDER to true)
    fun read(data: ByteArray, w: Int, h: Int): String? = try {
        val source = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    } catch (e: ReaderException) {
        null
    }
    return read(luminance, width, height) ?: read(turned(luminance, width, height), height, width)
}

/** The grey plane turned a quarter clockwise: a height-wide, width-tall plane. */
private fun turned(data: ByteArray, width: Int, height: Int): ByteArray {
    val out = ByteArray(width * height)
    for (y in 0 until height) for (x in 0 until width) out[x * height + (height - 1 - y)] = data[y * width + x]
    return out
}
