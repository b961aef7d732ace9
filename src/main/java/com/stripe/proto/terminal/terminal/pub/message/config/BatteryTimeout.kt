/*
 * Lists battery timeout choices as proto3 wire integers 0 to 6, with BATTERY_TIMEOUT_UNSPECIFIED
 * (0) as the default. ADAPTER reads and writes these integers by way of fromValue.
 */
package com.stripe.proto.terminal.terminal.pub.message.config

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class BatteryTimeout(
    override val value: Int,
) : WireEnum {
    BATTERY_TIMEOUT_UNSPECIFIED(0),
    BATTERY_DEVICE_SET(1),
    BATTERY_TWO_MINUTES(2),
    BATTERY_FIFTEEN_MINUTES(3),
    BATTERY_THIRTY_MINUTES(4),
    BATTERY_ONE_HOUR(5),
    BATTERY_NEVER(6),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<BatteryTimeout> =
            object : EnumAdapter<BatteryTimeout>(
                BatteryTimeout::class,
                Syntax.PROTO_3,
                BATTERY_TIMEOUT_UNSPECIFIED,
            ) {
                override fun fromValue(value: Int): BatteryTimeout? = BatteryTimeout.fromValue(value)
            }

        /**
         * Returns null for any number outside 0 to 6, so a caller decoding a value from a newer
         * sender can tell it is unrecognized.
         */
        @JvmStatic
        fun fromValue(value: Int): BatteryTimeout? =
            when (value) {
                0 -> BATTERY_TIMEOUT_UNSPECIFIED
                1 -> BATTERY_DEVICE_SET
                2 -> BATTERY_TWO_MINUTES
                3 -> BATTERY_FIFTEEN_MINUTES
                4 -> BATTERY_THIRTY_MINUTES
                5 -> BATTERY_ONE_HOUR
                6 -> BATTERY_NEVER
                else -> null
            }
    }
}
