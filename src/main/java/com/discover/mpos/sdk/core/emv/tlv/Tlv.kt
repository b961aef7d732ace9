package com.discover.mpos.sdk.core.emv.tlv

/** One tag-length-value item of EMV data; the tag is written in hex, e.g. "9F02". */
class Tlv(val tag: String, val value: ByteArray = ByteArray(0))
