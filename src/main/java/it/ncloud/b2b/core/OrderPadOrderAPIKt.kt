@file:JvmName("OrderPadOrderAPIKt")

package it.ncloud.b2b.core

private const val HEX_DIGITS = "0123456789ABCDEF"

fun num(value: Int): JsonValue = JsonValue.Num(value.toString())

fun str(value: String): JsonValue = JsonValue.Str(value)

/// 필드 순서를 그대로 지키며 한 줄 JSON 으로 직렬화한다.
fun encoded(json: JsonValue): String =
    when (json) {
        is JsonValue.Str -> quoted(json.value)
        is JsonValue.Num -> json.literal
        is JsonValue.Obj -> json.fields.entries.joinToString(",", "{", "}") { "${quoted(it.key)}:${encoded(it.value)}" }
        is JsonValue.Arr -> json.items.joinToString(",", "[", "]") { encoded(it) }
        JsonValue.Null -> "null"
    }

private fun quoted(text: String): String {
    val output = StringBuilder(text.length + 2)
    output.append('"')
    for (character in text) {
        when (character) {
            '"' -> output.append("\\\"")
            '\\' -> output.append("\\\\")
            '\n' -> output.append("\\n")
            '\r' -> output.append("\\r")
            '\t' -> output.append("\\t")
            '\b' -> output.append("\\b")
            '\u000C' -> output.append("\\f")
            else -> {
                if (character.code < 0x20) {
                    output.append("\\u00")
                    output.append(HEX_DIGITS[(character.code shr 4) and 0x0F])
                    output.append(HEX_DIGITS[character.code and 0x0F])
                } else {
                    output.append(character)
                }
            }
        }
    }
    output.append('"')
    return output.toString()
}

/// 파싱된 JSONRows 값을 직렬화용 JsonValue 로 바꾼다.
fun reencoded(value: JSONRows.Value): JsonValue =
    when (value) {
        is JSONRows.Value.Obj -> JsonValue.Obj(value.fields.mapValues { (_, item) -> reencoded(item) })
        is JSONRows.Value.Arr -> JsonValue.Arr(value.items.map(::reencoded))
        is JSONRows.Value.Scalar -> when (val scalar = value.value) {
            is SQLValue.Text -> JsonValue.Str(scalar.value)
            is SQLValue.Int -> JsonValue.Num(scalar.value.toString())
            is SQLValue.Real -> JsonValue.Num(scalar.value.toString())
            SQLValue.Null -> JsonValue.Null
        }
    }

/**
 * The cut is by bytes and may split a multi-byte character. A partial sequence then decodes as a
 * replacement character.
 */
fun ByteArray.utf8Prefix(limit: Int): String =
    copyOf(minOf(size, limit)).toString(Charsets.UTF_8)
