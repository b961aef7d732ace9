package com.sdk.parser

import com.discover.mpos.sdk.core.emv.tlv.Tlv

/**
 * The child is optional; without it, transform() returns null.
 */
abstract class CompositeParser<Result, ChildResult>(
  private val child: Parser<ChildResult>? = null
) : Parser<Result> {

  protected fun transform(value: ByteArray): ChildResult? = child?.parse(value)

  companion object {

    /**
     * Find a TLV with the specified tag in the TLV list, if it exists.
     * Otherwise, return a default TLV carrying only the tag.
     */
    @JvmStatic
    protected fun findTlv(tlvList: List<Tlv>, tag: String): Tlv {
      // The first TLV with the tag wins. A missing tag yields an empty Tlv, so callers never get
      // null.
      return tlvList.find { it.tag == tag } ?: Tlv(tag)
    }
  }
}
