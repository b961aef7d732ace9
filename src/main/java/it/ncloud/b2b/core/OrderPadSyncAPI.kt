package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * OrderPad 서버 API를 호출하는 `SyncAPI` 구현.
 *
 * 서버와는 **POST JSON**으로 통신한다. 도메인마다 채우는 파라미터가 다르다:
 *
 * - 일반 도메인: `{ CompanySeq, DateStr }`
 * - 단가코드(`PRICE_CODE`): `{ Page, PageSize }` — `CompanySeq`/`DateStr`를 보내지 않는다
 * - 회사 정보(`COMPANY`): `{ Seq }`
 *
 * 엔드포인트는 기본 URL 뒤에 `SyncDomain.legacyOperation`을 붙여 만든다.
 *
 * 비-2xx 응답은 [APIError.Http]로, 전송 단계 실패는 [APIError.Transport]로, 본문 해석 실패는
 * [APIError.Decode]로 전달한다.
 *
 * **네트워크 전송 계층**:
 * - `java.net.HttpURLConnection`을 [Dispatchers.IO]에서 사용한다.
 * - 본문은 16 KB 청크 단위로 읽으며, 매 청크마다 코루틴 취소 여부를 확인한다.
 * - 요청이 끝나면(성공·실패·취소 모두) `disconnect()`를 호출한다.
 * - `connectTimeout`/`readTimeout`은 [Configuration.timeoutMillis] 값을 그대로 사용한다.
 *
 * @property config 서버 기본 URL·법인 코드·고객 코드·타임아웃 설정.
 * @property openConnection URI에서 `HttpURLConnection`을 여는 함수. 연결을 만들 수 없으면 `null`.
 */
class OrderPadSyncAPI(
    private val config: Configuration,
    private val openConnection: (URI) -> HttpURLConnection? = {
        it.toURL().openConnection() as? HttpURLConnection
    },
) : SyncAPI {

    /** 서버 호출에 필요한 설정. */
    data class Configuration(
        val baseURL: URI,
        val companySeq: Int,
        val customerSeq: Int? = null,
        val timeoutMillis: Int = 60_000,
        /** 단가코드 요청 시 서버 `PageSize`로 보내는 페이지 크기. */
        val pageSize: Int = 2000,
    )

    /** [OrderPadSyncAPI]의 에러 카테고리. */
    sealed class APIError(message: String) : Exception(message) {
        /** 비-2xx HTTP 응답. */
        class Http(val status: Int, val operation: String, val body: String)
            : APIError("$operation: HTTP $status — ${body.take(200)}")
        /** 코루틴 취소를 제외한 전송 단계 실패(네트워크 등). */
        class Transport(val operation: String, val underlying: String)
            : APIError("$operation: 통신 실패 — $underlying")
        /** 응답 본문 해석 실패. */
        class Decode(val operation: String, val reason: String)
            : APIError("$operation: 응답 해석 실패 — $reason")

        /**
         * Returns an empty string when the message is `null`.
         */
        val description: String get() = message ?: ""

        /** 4xx HTTP 응답이면 영구 오류로 본다. */
        val isPermanent: Boolean get() = this is Http && status in 400..499
    }

    override suspend fun fetch(
        domain: SyncDomain,
        dateStr: String,
        pageNo: Int,
        pageSize: Int,
    ): SyncPage {
        val path = domain.legacyOperation
        val body = post(path, requestBody(domain, dateStr, pageNo))
        // 배열 키가 있는 응답은 최상위 `HasMore == 1` 플래그로 다음 페이지 여부를 결정한다.
        // A body that is not JSON gives no flag here, and the row extraction below reports it.
        val hasMore = domain.legacyArrayKey?.let { key ->
            (runCatching { JSONRows.parse(body) }.getOrNull() as? JSONRows.Value.Obj)?.fields?.get("HasMore")?.scalar?.intValue == 1
        } ?: false
        val rows = try {
            JSONRows.rows(body, domain.legacyArrayKey)
        } catch (error: Exception) {
            // Any row-extraction failure surfaces as `Decode`, tagged with the operation path.
            throw APIError.Decode(path, error.toString())
        }
        // 고객사 스코핑: 도메인에 `scopeFilterColumn`이 있고 config.customerSeq가 설정된 경우,
        // 그 컬럼 값이 customerSeq와 다른 행을 버린다. 버린 행이 있으면 로그를 남긴다.
        val column = domain.scopeFilterColumn
        val expected = config.customerSeq
        val filtered = if (column != null && expected != null) {
            val before = rows.size
            // Rows whose column is missing or has no integer value are dropped as well, because
            // `null` never equals `expected`.
            val kept = rows.filter { it[column]?.intValue == expected }
            if (before != kept.size) {
                println("⚠️ [$path] 서버가 타 거래처 ${before - kept.size}행을 함께 반환했습니다 — 클라이언트에서 제외")
            }
            kept
        } else rows
        // The requested `dateStr` is echoed back unchanged.
        return SyncPage(serverDate = dateStr, hasMore = hasMore, rows = filtered)
    }

    /**
     * 도메인별 POST 본문:
     *  - 일반 도메인: `{ CompanySeq: Int, DateStr: String }`
     *  - 단가코드(`PRICE_CODE`): `{ Page: Int, PageSize: Int }` — `CompanySeq`/`DateStr`를 보내지 않는다
     *  - 회사 정보(`COMPANY`): `{ Seq: Int }`
     */
    private fun requestBody(domain: SyncDomain, dateStr: String, pageNo: Int): Map<String, SQLValue> {
        return when (domain) {
            // Sends `config.pageSize`, not the `pageSize` argument of `fetch`.
            SyncDomain.PRICE_CODE -> linkedMapOf(
                "Page" to sqlInt(pageNo),
                "PageSize" to sqlInt(config.pageSize),
            )
            SyncDomain.COMPANY -> linkedMapOf(
                "Seq" to sqlInt(config.companySeq),
            )
            else -> linkedMapOf(
                "CompanySeq" to sqlInt(config.companySeq),
                "DateStr" to sqlText(dateStr),
            )
        }
    }

    private fun endpointURI(operation: String): URI {
        val base = config.baseURL.toString()
        val root = if (base.endsWith("/")) base else "$base/"
        return URI("$root$operation")
    }

    /**
     * HttpURLConnection으로 POST를 수행하고 응답 본문을 바이트로 반환한다.
     *
     * - [Dispatchers.IO]에서 실행하며, 연결의 read/connect 타임아웃은 [Configuration.timeoutMillis]를 사용한다.
     * - 비-2xx 응답은 본문을 최대 400바이트까지 읽어 [APIError.Http]로 던진다.
     * - 코루틴 취소는 그대로 전파하고, 그 밖의 IO/런타임 예외는 [APIError.Transport]로 바꾼다.
     * - 어떤 경우든 끝나면 `disconnect()`를 호출한다.
     */
    private suspend fun post(operation: String, body: Map<String, SQLValue>): ByteArray = withContext(Dispatchers.IO) {
        val uri = try {
            endpointURI(operation)
        } catch (error: Exception) {
            throw APIError.Transport(operation, "주소를 만들 수 없습니다: $error")
        }
        // `payload.size` counts UTF-8 bytes, not characters. That byte count is the length
        // announced to the server.
        val payload = jsonObjectText(body).toByteArray(Charsets.UTF_8)
        // openConnection() 자체도 예외를 던질 수 있다.
        val connection: HttpURLConnection = try {
            openConnection(uri)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            throw APIError.Transport(operation, error.message ?: error.toString())
        } ?: throw APIError.Transport(operation, "HTTP 연결을 만들 수 없습니다: $uri")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = config.timeoutMillis
            connection.readTimeout = config.timeoutMillis
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            // 본문 길이를 알고 있으므로 고정 길이 스트리밍 모드를 사용한다.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }

            val status = connection.responseCode
            val responseStream =
                if (status in 200..299) connection.inputStream else connection.errorStream
            // 비-2xx 응답은 본문을 400바이트까지만 읽는다.
            val responseBytes = readAll(responseStream, capBytes = if (status in 200..299) null else 400)
            if (status !in 200..299) {
                throw APIError.Http(
                    status = status,
                    operation = operation,
                    body = String(responseBytes, Charsets.UTF_8),
                )
            }
            responseBytes
        } catch (cancellation: CancellationException) {
            // `CancellationException` is an `IllegalStateException`, so this catch must stay above
            // the `RuntimeException` catch. Otherwise cancellation would be wrapped as
            // `Transport`.
            throw cancellation
        } catch (error: APIError) {
            throw error
        } catch (error: IOException) {
            throw APIError.Transport(operation, error.message ?: error.toString())
        } catch (error: RuntimeException) {
            // 런타임 예외도 APIError.Transport로 통일한다.
            throw APIError.Transport(operation, error.message ?: error.toString())
        } finally {
            // Runs on every path, including cancellation and rethrown `APIError`s.
            connection.disconnect()
        }
    }

    /**
     * `InputStream`을 청크 단위로 읽어 단일 `ByteArray`로 합쳐 반환한다. 스트림은 읽은 뒤 닫는다.
     *
     * - 청크 단위(16 KB)마다 코루틴 취소 여부를 확인하고, 취소되었으면 [CancellationException]을 던진다.
     * - [capBytes]가 non-null이면 그 분량 이상 읽었을 때 읽기를 멈추고 결과를 [capBytes] 바이트로 자른다.
     *   `null`이면 끝까지 읽는다.
     * - [stream]이 `null`이면 빈 배열을 반환한다.
     */
    private suspend fun readAll(stream: InputStream?, capBytes: Int?): ByteArray {
        if (stream == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        stream.use { input ->
            while (true) {
                // Cancellation is checked before each read. A read that is already blocked is
                // bounded only by `readTimeout`.
                coroutineContext.ensureActive()
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                // Once the cap is reached, the rest of an error body is left unread.
                if (capBytes != null && out.size() >= capBytes) break
            }
        }
        val bytes = out.toByteArray()
        // A single read can overshoot the cap. With a 400-byte cap and a first read of 1,000
        // bytes, the loop stops and the result is cut to 400 bytes.
        return if (capBytes != null && bytes.size > capBytes) bytes.copyOf(capBytes) else bytes
    }
}
