/*
 * Pairs an order's JSON payload and client UID with an attempt count.
 */
package it.ncloud.b2b.core

data class OutboxItem(
    val seq: Int,
    val orderSeq: Int,
    val clientOrderUID: String,
    val payloadJSON: String,
    val attempts: Int,
)
