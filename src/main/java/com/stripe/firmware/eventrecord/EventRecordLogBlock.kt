package com.stripe.firmware.eventrecord

import com.stripe.proto.terminal.clientlogger.pub.SearchIndices

/**
 * The search indices of a logged event record: the reader's serial number when the supplier has
 * one, else the indices as they are.
 */
internal class EventRecordLogBlock(
    private val observer: DefaultEventRecordObserver,
) : (SearchIndices) -> SearchIndices {
    override fun invoke(indices: SearchIndices): SearchIndices =
        indices.copy(serial_number = observer.field<() -> String?>("serialSupplier")() ?: indices.serial_number)
}

/** The served observer keeps its logger and suppliers private; the collector reads them here. */
@Suppress("UNCHECKED_CAST")
internal fun <T> DefaultEventRecordObserver.field(name: String): T =
    DefaultEventRecordObserver::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T
