/*
 * Holds a proto3 message with no declared fields that carries only unknownFields. It also nests an
 * AutoBrightnessMode enum that the message itself never reads or writes. Decoding sends every tag
 * to readUnknownField, so all incoming bytes are kept exactly as they arrive. Encoding writes
 * those bytes back unchanged, and the encoded size is just their length. Equality, hashing, copy
 * and redaction all depend on unknownFields alone.
 */
package com.stripe.proto.terminal.terminal.pub.message.config

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic
import okio.ByteString

class BrightnessConfigPb(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<BrightnessConfigPb, BrightnessConfigPb.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder carries only the kept unknown bytes, because there are no fields to copy.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BrightnessConfigPb) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Computed from unknownFields on every call rather than cached, so equal messages always hash
     * the same.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String {
        val result = mutableListOf<String>()
        // The list is always empty, so the result is always "BrightnessConfigPb{}" whatever bytes
        // are kept.
        return result.joinToString(prefix = "BrightnessConfigPb{", separator = ", ", postfix = "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): BrightnessConfigPb = BrightnessConfigPb(unknownFields)

    class Builder : Message.Builder<BrightnessConfigPb, Builder>() {
        // Builds a message from whatever unknown fields were added to the builder.
        override fun build(): BrightnessConfigPb = BrightnessConfigPb(buildUnknownFields())
    }

    enum class AutoBrightnessMode(
        override val value: Int,
    ) : WireEnum {
        AUTO_BRIGHTNESS_MODE_UNSPECIFIED(0),
        DEVICE_SET(1),
        /**
         * Enable the device to control the brightness of the screen.
         */
        ENABLED(2),
        /**
         * Explicitly disable the device control of the brightness of the screen.
         */
        DISABLED(3),
        ;

        companion object {
            @JvmField
            val ADAPTER: ProtoAdapter<AutoBrightnessMode> =
                object : EnumAdapter<AutoBrightnessMode>(
                    AutoBrightnessMode::class,
                    Syntax.PROTO_3,
                    AUTO_BRIGHTNESS_MODE_UNSPECIFIED,
                ) {
                    // Delegates to fromValue; a null result marks the number as unrecognized when
                    // decoding.
                    override fun fromValue(value: Int): AutoBrightnessMode? = AutoBrightnessMode.fromValue(value)
                }

            /**
             * Maps 0 to 3 onto constants and returns null for anything else, for example
             * fromValue(4).
             */
            @JvmStatic
            fun fromValue(value: Int): AutoBrightnessMode? =
                when (value) {
                    0 -> AUTO_BRIGHTNESS_MODE_UNSPECIFIED
                    1 -> DEVICE_SET
                    2 -> ENABLED
                    3 -> DISABLED
                    else -> null
                }
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BrightnessConfigPb> =
            object : ProtoAdapter<BrightnessConfigPb>(
                FieldEncoding.LENGTH_DELIMITED,
                BrightnessConfigPb::class,
                "type.googleapis.com/com.stripe.terminal.terminal.pub.message.config"+
                    ".BrightnessConfigPb",
                Syntax.PROTO_3,
                null,
                "src/proto/com/stripe/terminal/terminal/pub/message/config/brightness_config.proto",
            ) {
                override fun encodedSize(value: BrightnessConfigPb): Int {
                    // With no declared fields, the size is just the kept bytes, for example 5
                    // unknown bytes give size 5.
                    var size = value.unknownFields.size
                    return size
                }

                override fun encode(writer: ProtoWriter, value: BrightnessConfigPb) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, value: BrightnessConfigPb) {
                    // A single write means order does not matter for the reverse writer.
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): BrightnessConfigPb {
                    // Every tag, including any tag 1, is stored as an unknown field, so nothing is
                    // lost when the message is re-encoded.
                    val unknownFields = reader.forEachTag(reader::readUnknownField)
                    return BrightnessConfigPb(
                        unknownFields = unknownFields,
                    )
                }

                // Clearing the only content gives a message equal to BrightnessConfigPb().
                override fun redact(value: BrightnessConfigPb): BrightnessConfigPb =
                    value.copy(unknownFields = ByteString.EMPTY)
            }

        /**
         * Runs body on a fresh Builder, where only inherited unknown-field methods are available,
         * and then builds.
         */
        inline fun build(body: Builder.() -> Unit): BrightnessConfigPb {
            return Builder().apply(body).build()
        }
    }
}
