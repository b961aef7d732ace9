/*
 * Lists installment plan intervals as proto3 wire integers, with
 * INSTALLMENT_PLAN_INTERVAL_UNSPECIFIED (0) as the default and MONTH as the only other value.
 * ADAPTER converts between integers and constants through fromValue.
 */
package com.stripe.proto.terminal.terminal.pub.message.config

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * Intervals of installment plans.
 */
enum class InstallmentPlanInterval(
    override val value: Int,
) : WireEnum {
    INSTALLMENT_PLAN_INTERVAL_UNSPECIFIED(0),
    /**
     * Installment plan length is imposed in monthly increments.
     */
    MONTH(1),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<InstallmentPlanInterval> =
            object : EnumAdapter<InstallmentPlanInterval>(
                InstallmentPlanInterval::class,
                Syntax.PROTO_3,
                INSTALLMENT_PLAN_INTERVAL_UNSPECIFIED,
            ) {
                override fun fromValue(value: Int): InstallmentPlanInterval? = InstallmentPlanInterval.fromValue(value)
            }

        /**
         * Only 0 and 1 map to constants; any other number, for example 2, returns null and is
         * treated as unrecognized.
         */
        @JvmStatic
        fun fromValue(value: Int): InstallmentPlanInterval? =
            when (value) {
                0 -> INSTALLMENT_PLAN_INTERVAL_UNSPECIFIED
                1 -> MONTH
                else -> null
            }
    }
}
