package com.sdk.parser

/** Turns the value bytes of a TLV into a result, or null when they can't be read. */
interface Parser<T> {
  fun parse(value: ByteArray): T?
}
