/*
 * Builds a multipart/form-data body around one JPEG, posts it to the UploadCheckImage endpoint and
 * turns the trimmed text reply into either a returned value or a thrown UploadError. upload
 * assembles the file name and body, then hands them to post, which runs the connection on
 * Dispatchers.IO through the injectable openConnection. responseStream reads the error body as
 * well, so FAIL_ codes still arrive under non-2xx statuses. Transport IOExceptions and runtime
 * exceptions become Unreachable, while cancellation passes through unchanged.
 */
package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * UploadCheckImage — 수표 앞/뒷면 사진을 서버에 전송한다.
 *
 *  POST  <baseURL>/UploadCheckImage
 *  multipart/form-data, 필드 "file" = JPEG
 *  파일명 규약: {회사코드}_{invoiceSeq}_{1앞|2뒤}_{unixTimeSec}.jpg
 *  응답(text): SUCCESS:<값> | FAIL_INVOICE_NOT_FOUND | FAIL_UNAUTHORIZED | FAIL_PARSER_ERROR
 *
 * 실패는 [UploadError] 로 내려간다.
 *
 * @param baseURL 접속 주소.
 * @param apiKey  X-Api-Key 로 보내는 키 — 비어 있으면 헤더를 생략한다.
 * @param companySeq 회사코드 — 파일명 첫 칸.
 * @param openConnection 연결 생성 주입점 — 기본은 HttpURLConnection, 테스트가 갈아낀다.
 */
class CheckImageAPI(
    baseURL: URI,
    apiKey: String,
    companySeq: Int,
    private val requestTimeoutMillis: Int = 300_000,
    private val openConnection: (URI) -> HttpURLConnection? = { it.toURL().openConnection() as? HttpURLConnection },
) {
    private val baseURL = baseURL
    // Trimmed once here, so a key of only whitespace counts as empty and post leaves out the
    // X-Api-Key header.
    private val apiKey = apiKey.trim()
    private val companySeq = companySeq

    enum class Side(val rawValue: Int) {
        FRONT(1), BACK(2);
    }

    sealed class UploadError(message: String) : Exception(message) {
        class BadFile : UploadError("서버가 사진을 읽지 못했습니다")
        class Unauthorized : UploadError("업로드 키가 올바르지 않습니다")
        class InvoiceNotFound : UploadError("그런 인보이스가 없습니다")
        class Unreachable(val reason: String) : UploadError("수표 사진을 보내지 못했습니다: $reason")
        class Unexpected(val response: String) : UploadError("해석할 수 없는 응답입니다: $response")

        override fun equals(other: Any?): Boolean {
            /**
             * Equality goes by the concrete subclass plus its payload, so two separately thrown
             * BadFile errors compare equal, and two Unreachable errors are equal only when their
             * reasons match.
             */
            if (other == null || this::class.java != other::class.java) return false
            return when (this) {
                is Unreachable -> reason == (other as Unreachable).reason
                is Unexpected -> response == (other as Unexpected).response
                else -> true
            }
        }

        /**
         * Uses the same fields as equals, so equal errors also hash alike.
         */
        override fun hashCode(): Int =
            this::class.hashCode() * 31 + when (this) {
                is Unreachable -> reason.hashCode()
                is Unexpected -> response.hashCode()
                else -> 0
            }
    }

    /** 성공 시 "SUCCESS" 응답의 ':' 뒤 값(빈 값일 수 있다), 실패 시 [UploadError]. */
    suspend fun upload(
        jpeg: ByteArray,
        invoiceSeq: Int,
        side: Side,
        now: Date = Date(),
    ): String {
        // Milliseconds are cut down to whole seconds. For example, company 7, invoice 42, BACK and
        // 1700000000123 ms give "7_42_2_1700000000.jpg".
        val fileName = "${companySeq}_${invoiceSeq}_${side.rawValue}_${now.time / 1000}.jpg"
        // A fresh boundary is made for each call, and the same string must reach post for the
        // Content-Type header.
        val boundary = UUID.randomUUID().toString().uppercase()

        val body = ByteArrayOutputStream()
        fun add(s: String) = body.write(s.toByteArray(Charsets.UTF_8))
        add("--$boundary\r\n")
        add("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n")
        add("Content-Type: image/jpeg\r\n\r\n")
        body.write(jpeg)
        // The CRLF ends the JPEG bytes, and the trailing "--" closes the only part.
        add("\r\n--$boundary--\r\n")

        val responseData = run {
            val url = endpoint(baseURL, "UploadCheckImage")
            try {
                post(url, boundary, body.toByteArray())
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                throw UploadError.Unreachable(e.message ?: e.toString())
            } catch (e: RuntimeException) {
                // HttpURLConnection 도 돌발 런타임 예외를 던진다 — 크래시 없이 실패로 전달한다.
                throw UploadError.Unreachable(e.message ?: e.toString())
            }
        }
        // Unescapes "\/" into "/" inside the returned value.
        val response = String(responseData, Charsets.UTF_8).trim().replace("\\/", "/")
        // SUCCESS is matched by prefix, but each FAIL code must match the whole reply. Anything
        // else becomes Unexpected, keeping at most 120 characters.
        return when {
            response.startsWith("SUCCESS") -> {
                val idx = response.indexOf(':')
                // "SUCCESS: abc" gives "abc", and a bare "SUCCESS" with no colon gives "".
                if (idx >= 0) response.substring(idx + 1).trim() else ""
            }
            response == "FAIL_PARSER_ERROR" -> throw UploadError.BadFile()
            response == "FAIL_INVOICE_NOT_FOUND" -> throw UploadError.InvoiceNotFound()
            response == "FAIL_UNAUTHORIZED" -> throw UploadError.Unauthorized()
            else -> throw UploadError.Unexpected(response.take(120))
        }
    }

    /** multipart POST — 응답 본문 전체를 돌려준다. */
    private suspend fun post(url: URI, boundary: String, body: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // A null connection is raised as an IOException so that upload reports it as Unreachable.
        val connection = openConnection(url) ?: throw IOException("HTTP 연결을 만들 수 없습니다: $url")
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = requestTimeoutMillis
            connection.readTimeout = requestTimeoutMillis
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("Connection", "close")
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }
            // This is set before outputStream is opened, so the body streams with a fixed
            // Content-Length.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val data = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(16384)
            responseStream(connection).use { stream ->
                while (true) {
                    // The coroutine is checked between reads, so a cancelled upload stops reading;
                    // a read that is already blocked still waits up to readTimeout.
                    currentCoroutineContext().ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    data.write(buffer, 0, read)
                }
            }
            data.toByteArray()
        } finally {
            // Runs on success and on failure alike, which releases the connection that was asked
            // to close.
            connection.disconnect()
        }
    }

    // HTTP 오류 상태(401/404 응답 등)는 getInputStream 이 예외를 던지고 본문은 errorStream 에
    // 있다 — 본문으로 해석되어야 응답 코드(FAIL_UNAUTHORIZED 등)가 상태 코드와 무관하게 전해진다.
    private fun responseStream(connection: HttpURLConnection): InputStream =
        try {
            connection.inputStream
        } catch (e: IOException) {
            // When there is no error body, the original exception propagates.
            connection.errorStream ?: throw e
        }

    private companion object {
        /** 접속 주소 뒤에 "/<엔드포인트 이름>" 을 붙인다. */
        fun endpoint(baseURL: URI, name: String): URI {
            // Trailing slashes are stripped, so a base of ".../api/" or ".../api" both give
            // ".../api/UploadCheckImage".
            val base = baseURL.toString().trimEnd('/')
            return URI("$base/$name")
        }
    }
}
