/*
 * Sends one outbox item's stored JSON payload as a POST to the insOrder endpoint under the
 * configured base URL, and turns the server's JSON reply into an OrderReceipt. submit parses the
 * payload into an ordered field map, adds CompanySeq and ClientId, serializes it with encoded and
 * quoted, and sends it through the injectable openConnection factory. Failures found along the way
 * are thrown as SubmitError.Permanent, while coroutine cancellation is rethrown unchanged. The
 * top-level helpers convert parsed JSONRows values into JsonValue and write them as one-line JSON.
 */
package it.ncloud.b2b.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// 아웃박스 한 건을 insOrder 주소로 보내고 서버 응답을 접수 결과로 바꾼다.
class OrderPadOrderAPI(
    private val config: Configuration,
    private val openConnection: (URI) -> HttpURLConnection? = { uri ->
        uri.toURL().openConnection() as? HttpURLConnection
    },
) : OrderAPI {
    data class Configuration(
        val baseURL: URI,
        val companySeq: Int,
        val timeoutMillis: Int = 60_000,
    )

    override suspend fun submit(item: OutboxItem): OrderReceipt =
        withContext(Dispatchers.IO) {
            val fields = topLevelObject(item.payloadJSON)
                ?: throw SubmitError.Permanent("주문 본문을 읽을 수 없습니다")
            val values = fields.toMutableMap()
            /**
             * These are set after the payload fields are copied, so they override any same-named
             * payload keys. An existing key keeps its position in the insertion-ordered map, and a
             * new key goes at the end.
             */
            values["CompanySeq"] = num(config.companySeq)
            values["ClientId"] = str(item.clientOrderUID)
            val target = endpoint("insOrder")
            val payload = encoded(JsonValue.Obj(values)).toByteArray()
            val response = try {
                post(target, payload)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw SubmitError.Permanent(
                    "전송 결과를 확인할 수 없습니다 — 주문 내역에서 접수 여부를 확인한 뒤 다시 보내세요. " +
                        "(${error.message ?: error.javaClass.simpleName})",
                )
            }
            /**
             * Only a 2xx status goes on to body parsing; otherwise the status and at most 200
             * bytes of the body become the error text.
             */
            if (response.status !in 200..299) {
                throw SubmitError.Permanent("HTTP ${response.status} — ${response.body.utf8Prefix(200)}")
            }
            val responseFields = (parseOrNull(response.body) as? JSONRows.Value.Obj)?.fields
                ?: throw SubmitError.Permanent("응답을 해석할 수 없습니다")
            /**
             * A missing or non-integer field counts as 0. So {"Error":0} with no Result is
             * rejected by the result <= 0 check, while {"Result":1542} is accepted.
             */
            val error = responseFields["Error"]?.scalar?.intValue ?: 0
            val result = responseFields["Result"]?.scalar?.intValue ?: 0
            val message = responseFields["Message"]?.scalar?.stringValue.orEmpty()
            if (error != 0 || result <= 0) {
                throw SubmitError.Permanent(message.ifEmpty { "서버가 주문을 거절했습니다" })
            }
            /**
             * With an empty Message, the receipt text falls back to the result number, for example
             * "1542".
             */
            OrderReceipt(result, message.ifEmpty { result.toString() }, false)
        }

    private class HttpResponse(val status: Int, val body: ByteArray)

    // Opens one connection per call and sends the body in fixed-length streaming mode, so its size
    // is declared before writing. Redirects and caching are turned off, and the finally block
    // disconnects even when writing or reading throws.
    private fun post(target: URI, payload: ByteArray): HttpResponse {
        val connection = openConnection(target)
            ?: throw IOException("HTTP 연결을 만들 수 없습니다: $target")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = config.timeoutMillis
            connection.readTimeout = config.timeoutMillis
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Connection", "close")
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // The error stream can be null for a non-2xx status, and the body is then empty.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() }
                ?: ByteArray(0)
            return HttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }

    private fun endpoint(operation: String): URI {
        val base = config.baseURL.toString()
        val url = (if (base.endsWith("/")) base else "$base/") + operation
        return try {
            URI(url)
        } catch (e: Exception) {
            throw SubmitError.Permanent("주문 주소를 만들 수 없습니다: $url")
        }
    }

    /// `{...}` 안쪽 필드를 입력 순서대로 새 값으로 모은다.
    private fun topLevelObject(json: String): Map<String, JsonValue>? {
        // Returns null when the bytes don't parse or the top level is not an object; submit turns
        // that null into a Permanent error.
        val value = parseOrNull(json.toByteArray()) as? JSONRows.Value.Obj ?: return null
        return (reencoded(value) as JsonValue.Obj).fields
    }

    private fun parseOrNull(data: ByteArray): JSONRows.Value? =
        try {
            JSONRows.parse(data)
        } catch (e: Exception) {
            null
        }
}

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
 * Cuts at a byte count, so a multi-byte UTF-8 character can be split at the limit, and the decoder
 * replaces that fragment.
 */
fun ByteArray.utf8Prefix(limit: Int): String =
    copyOf(minOf(size, limit)).toString(Charsets.UTF_8)
