/*
 * Holds a proto3 message with a single enum field, auto_brightness_mode, and converts it to and
 * from bytes through Wire. Instances are immutable: the Builder collects a mode plus unknown
 * fields, build() makes a new instance, and newBuilder() and copy() turn an instance back into
 * editable form. The companion ADAPTER writes the field under tag 1 only when it is not
 * AUTO_BRIGHTNESS_MODE_UNSPECIFIED. Bytes it cannot map to a field are kept in unknownFields and
 * written back out on re-encode. The nested enum's ADAPTER turns wire integers into constants and
 * back.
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
import com.squareup.wire.WireField
import kotlin.jvm.JvmStatic
import okio.ByteString

class ApiBrightnessConfig(
    @field:WireField(
        tag = 1,
        adapter =
            "com.stripe.proto.terminal.terminal.pub.message.config." +
                "ApiBrightnessConfig\$AutoBrightnessMode#ADAPTER",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "autoBrightnessMode",
    )
    @JvmField
    val auto_brightness_mode: AutoBrightnessMode = AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ApiBrightnessConfig, ApiBrightnessConfig.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies both the mode and the unknown bytes, so calling build() on an untouched builder gives
     * a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.auto_brightness_mode = auto_brightness_mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ApiBrightnessConfig) return false
        // Unknown fields count toward equality, so two messages with the same mode but different
        // kept bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return auto_brightness_mode == other.auto_brightness_mode
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed, so the
        // work runs once. Example: result = unknownFields.hashCode() * 37 + mode.hashCode(). A
        // hash that truly comes out as 0 is recomputed on each call but is still correct.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + auto_brightness_mode.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Only the mode is printed; unknownFields never appear in the text.
        result += """auto_brightness_mode=$auto_brightness_mode"""
        return result.joinToString(prefix = "ApiBrightnessConfig{", separator = ", ", postfix = "}")
    }

    fun copy(auto_brightness_mode: AutoBrightnessMode = this.auto_brightness_mode, unknownFields: ByteString = this.unknownFields): ApiBrightnessConfig =
        ApiBrightnessConfig(auto_brightness_mode, unknownFields)

    class Builder : Message.Builder<ApiBrightnessConfig, Builder>() {
        @JvmField
        var auto_brightness_mode: AutoBrightnessMode = AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED

        // Returns this so setter calls can be chained before build().
        fun auto_brightness_mode(auto_brightness_mode: AutoBrightnessMode): Builder {
            this.auto_brightness_mode = auto_brightness_mode
            return this
        }

        override fun build(): ApiBrightnessConfig =
            ApiBrightnessConfig(auto_brightness_mode, buildUnknownFields())
    }

    /**
     * Each constant's value is the integer sent on the wire, and 0 is the proto3 default.
     */
    enum class AutoBrightnessMode(
        override val value: Int,
    ) : WireEnum {
        AUTO_BRIGHTNESS_MODE_UNSPECIFIED(0),
        DEVICE_SET(1),
        ENABLED(2),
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
                    // Delegates to fromValue; when fromValue returns null for an unknown number,
                    // decoding fails with EnumConstantNotFoundException, which the message decoder
                    // catches.
                    override fun fromValue(value: Int): AutoBrightnessMode? =
                        AutoBrightnessMode.fromValue(value)
                }

            /**
             * Maps 0 to 3 onto constants and anything else to null, for example fromValue(7) is
             * null.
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
        val ADAPTER: ProtoAdapter<ApiBrightnessConfig> =
            object : ProtoAdapter<ApiBrightnessConfig>(
                FieldEncoding.LENGTH_DELIMITED,
                ApiBrightnessConfig::class,
                "type.googleapis.com/com.stripe.terminal.terminal.pub.message.config"+
                    ".ApiBrightnessConfig",
                Syntax.PROTO_3,
                null,
                "src/proto/com/stripe/terminal/terminal/pub/message/config/" +
                    "brightness_config.proto",
            ) {
                override fun encodedSize(value: ApiBrightnessConfig): Int {
                    // Starts from the length of the kept unknown bytes and adds the tagged field
                    // only when it is not the default. A default message with no unknown fields
                    // therefore has size 0. This must match exactly what encode writes.
                    var size = value.unknownFields.size
                    if (value.auto_brightness_mode != AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED) {
                        size += AutoBrightnessMode.ADAPTER.encodedSizeWithTag(1, value.auto_brightness_mode)
                    }
                    return size
                }

                override fun encode(writer: ProtoWriter, value: ApiBrightnessConfig) {
                    if (value.auto_brightness_mode != AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED) {
                        AutoBrightnessMode.ADAPTER.encodeWithTag(writer, 1, value.auto_brightness_mode)
                    }
                    // Unknown fields go after the known field in the forward writer.
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, value: ApiBrightnessConfig) {
                    // ReverseProtoWriter builds output from the end backward, so writing unknown
                    // fields first here places them after tag 1 in the final bytes. This keeps the
                    // output the same as the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.auto_brightness_mode != AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED) {
                        AutoBrightnessMode.ADAPTER.encodeWithTag(writer, 1, value.auto_brightness_mode)
                    }
                }

                override fun decode(reader: ProtoReader): ApiBrightnessConfig {
                    // Starts at the default, so a message without tag 1 decodes as UNSPECIFIED. If
                    // tag 1 repeats, the last value read wins.
                    var auto_brightness_mode: AutoBrightnessMode = AutoBrightnessMode.AUTO_BRIGHTNESS_MODE_UNSPECIFIED
                    val unknownFields = reader.forEachTag { tag ->
                        when (tag) {
                            1 ->
                                try {
                                    auto_brightness_mode = AutoBrightnessMode.ADAPTER.decode(reader)
                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                    // An unrecognized enum number, such as 7, is not dropped. It
                                    // is stored as an unknown varint under tag 1, so it survives
                                    // in unknownFields and is written back on re-encode while the
                                    // field itself stays at the default.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return ApiBrightnessConfig(
                        auto_brightness_mode = auto_brightness_mode,
                        unknownFields = unknownFields,
                    )
                }

                // Keeps the mode and clears only the unknown bytes.
                override fun redact(value: ApiBrightnessConfig): ApiBrightnessConfig =
                    value.copy(unknownFields = ByteString.EMPTY)
            }

        /**
         * Runs body on a fresh Builder and then builds, for example build { auto_brightness_mode =
         * AutoBrightnessMode.ENABLED }.
         */
        inline fun build(body: Builder.() -> Unit): ApiBrightnessConfig {
            return Builder().apply(body).build()
        }
    }
}
