/*
 * Turns each batch of firmware event records from a flow into structured log events, one per
 * record, then erases the logged records through the observer. For every record, the logger and
 * the firmware version supplier are read from the observer by field name. The version falls back
 * to "Unknown" when the supplier returns null.
 */
package com.stripe.firmware.eventrecord

import com.stripe.loggingmodels.StructuredEventLogger
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.EventData
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.device.EventRecordEvent
import kotlinx.coroutines.flow.FlowCollector

internal class EventRecordCollector(
    private val observer: DefaultEventRecordObserver,
) : FlowCollector<EventRecords> {
    override suspend fun emit(records: EventRecords) {
        // Every record is logged before the erase below, so a throw during logging leaves the
        // whole batch unerased.
        records.eventRecordsList.forEach { record ->
            observer.field<StructuredEventLogger>("structuredEventLogger").log(
                event = EventData(
                    event_record =
                        EventRecordEvent(
                            event_code = record.eventCode,
                            record_timestamp = record.timestamp,
                            firmware_version =
                                observer.field<() -> String?>("firmwareSupplier")()
                                    ?: "Unknown",
                        ),
                ),
                loggerName = "EventRecordObserver",
            ) { EventRecordLogBlock(observer)(it) }
        }

        // Erase the records up to the last one that has been logged
        records.lastSequenceNumber?.let { observer.eraseEventRecord(it) }
    }
}
