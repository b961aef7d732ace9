/*
 * Declares the sign-in contract the shell calls and builds JSON object text from a row map of
 * SQLValue cells. jsonObjectText walks the map in its iteration order and quotes each key and each
 * text value through jsonQuoted.
 */
package it.ncloud.b2b.core

import java.util.Locale

/**
 * Sign-in contract the shell uses.
 */
interface AuthService {
    suspend fun signIn(id: String, password: String): Session
}

/**
 * JSON object text for a row map.
 */
internal fun jsonObjectText(fields: Map<String, SQLValue>): String {
    val sb = StringBuilder().append('{')
    // The first flag puts commas only between pairs, so an empty map gives "{}".
    var first = true
    for ((key, value) in fields) {
        if (!first) sb.append(',')
        first = false
        sb.append(jsonQuoted(key)).append(':')
        // Numbers go in unquoted through toString, and Null becomes the bare literal null.
        when (value) {
            is SQLValue.Text -> sb.append(jsonQuoted(value.value))
            is SQLValue.Int -> sb.append(value.value.toString())
            is SQLValue.Real -> sb.append(value.value.toString())
            SQLValue.Null -> sb.append("null")
        }
    }
    sb.append('}')
    return sb.toString()
}

/** Quotes [text] as a JSON string, escaping quotes, backslashes and control characters. */
private fun jsonQuoted(text: String): String {
    val sb = StringBuilder().append('"')
    for (char in text) {
        when (char) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> {
                if (char.code < 0x20) {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", char.code))
                } else {
                    sb.append(char)
                }
            }
        }
    }
    sb.append('"')
    return sb.toString()
}
