/*
 * Tests CompositeParser through a small subclass that exposes findTlv and parses a Long from its
 * child parser's text.
 */
package com.sdk.parser

import com.discover.mpos.sdk.core.emv.tlv.Tlv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompositeParserTest {
  private class AmountParser(child: Parser<String>? = null) : CompositeParser<Long, String>(child) {
    /**
     * transform runs the child parser; a null from it, or non-numeric text, makes parse return
     * null.
     */
    override fun parse(value: ByteArray): Long? = transform(value)?.toLongOrNull()
    fun pick(list: List<Tlv>, tag: String) = findTlv(list, tag)
  }

  @Test fun `the first TLV with the tag is found, a missing tag gives an empty TLV`() {
    val first = Tlv("9F02", byteArrayOf(1)); val second = Tlv("9F02", byteArrayOf(2))
    val parser = AmountParser(object : Parser<String> { override fun parse(value: ByteArray) = String(value) })
    // With two 9F02 entries, the first in list order is returned.
    assertEquals(first, parser.pick(listOf(Tlv("5A"), first, second), "9F02"))
    val missing = parser.pick(listOf(first), "9F03")
    assertEquals("9F03" to 0, missing.tag to missing.value.size)
    assertEquals(1500L, parser.parse("1500".toByteArray()))
    // With no child parser, parse gives null.
    assertNull(AmountParser().parse("1500".toByteArray()))
  }
}
