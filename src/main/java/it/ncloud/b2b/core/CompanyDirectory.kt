package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 회사 코드를 테넌트 설정으로 푸는 디렉터리.
 *
 * 리다이렉트는 따라가지 않는다 — 각 요청은 자동리다이렉트를 끈 단발 요청이고, 3xx 는
 * [LookupError.Redirected]로 처리된다.
 *
 * API 베이스: 응답 `company.apiBaseUrl` 에 이미 경로가 있으면 그대로 쓰고, 호스트 루트만
 * 돌려주면 `/api` 를 덧붙인다. 룩업은 디렉터리 베이스 URL([baseURL])을 요청 시작점으로 둔다.
 */
class CompanyDirectory(
    private val baseURL: URI,
    apiKey: String = "",
    /** 요청 타임아웃(ms). java.net 연결·읽기 타임아웃으로 쓴다. */
    private val requestTimeoutMillis: Int = 20_000,
    /** 연결 팩토리. 기본은 URL 의 실제 연결이며, HTTP 연결이 아니면 null. */
    private val openConnection: (URI) -> HttpURLConnection? = { it.toURL().openConnection() as? HttpURLConnection },
) {
    private val apiKey: String = apiKey.trim()

    /** 회사 코드 → [Company]. */
    suspend fun lookup(code: String): Company {
        val normalizedCode = code.trim()
        if (normalizedCode.isEmpty()) {
            throw LookupError.EmptyCode()
        }

        val companyEndpoint = try {
            lookupURL(normalizedCode.uppercase())
        } catch (_: URISyntaxException) {
            throw LookupError.Malformed("조회 주소를 만들 수 없습니다")
        }

        val response = try {
            request(companyEndpoint)
        } catch (error: CancellationException) {
            throw error            // 코루틴 취소는 그대로 전파
        } catch (error: LookupError) {
            throw error            // request 가 직접 던진 LookupError 는 그대로 전파
        } catch (error: SSLException) {
            throw LookupError.Blocked((error.message ?: error.toString()))
        } catch (error: IOException) {
            throw LookupError.Unreachable((error.message ?: error.toString()))
        } catch (error: RuntimeException) {
            throw LookupError.Unreachable((error.message ?: error.toString()))
        }

        val root: Map<String, JSONRows.Value>? = try {
            val parsed = JSONRows.parse(response.body)
            if (parsed is JSONRows.Value.Obj) parsed.fields else null
        } catch (_: Exception) {
            null
        }
        // 문자열이 아니거나 없으면 "" 로 취급한다.
        val errorText = root?.get("error")?.scalar?.stringValue?.trim().orEmpty()

        when (response.status) {
            200 -> Unit
            in 300..399 ->
                throw LookupError.Redirected(response.location)
            400 -> throw LookupError.EmptyCode()
            401 -> throw LookupError.Unauthorized(if (errorText.isEmpty()) "unauthorized" else errorText)
            404 -> throw LookupError.UnknownCode()
            503 -> throw LookupError.NotConfigured(if (errorText.isEmpty()) "api_key_not_configured" else errorText)
            else -> throw LookupError.Malformed(if (errorText.isEmpty()) "HTTP ${response.status}" else errorText)
        }

        if (root == null) {
            throw LookupError.Malformed("응답이 JSON 이 아닙니다")
        }

        val success = root["ok"]?.scalar?.intValue
        if (success == 0) {
            when (errorText) {
                "unknown_company", "" -> throw LookupError.UnknownCode()
                "api_key_not_configured" -> throw LookupError.NotConfigured(errorText)
                "unauthorized" -> throw LookupError.Unauthorized(errorText)
                else -> throw LookupError.Malformed(errorText)
            }
        }

        // 객체가 아니면 조용히 null 로 보고 Malformed 로 처리한다.
        val company = (root["company"] as? JSONRows.Value.Obj)?.fields
            ?: throw LookupError.Malformed("")

        // 호스트가 있는 URI 만 API 베이스로 인정한다.
        val apiBaseUrlTrimmed = company["apiBaseUrl"]?.scalar?.stringValue?.trim().orEmpty()
        val parsedApiBase = apiBaseUrlTrimmed.takeIf { it.isNotEmpty() }?.let {
            try {
                URI(it).takeIf { uri -> uri.host != null }
            } catch (_: URISyntaxException) {
                null
            }
        }

        if (parsedApiBase == null) {
            throw LookupError.Malformed("이 회사의 API 주소가 등록되어 있지 않습니다")
        }
        val apiBase = withAPIPath(parsedApiBase)

        val statusNumber = company["status"]?.scalar?.intValue ?: 0
        val statusLabel = company["statusLabel"]?.scalar?.stringValue ?: ""
        if (statusNumber != approvedStatus) {
            throw LookupError.NotApproved(statusNumber, statusLabel)
        }

        return Company(
            code = (company["companyCode"]?.scalar?.stringValue ?: normalizedCode).uppercase(),
            name = company["companyName"]?.scalar?.stringValue ?: "",
            apiBaseURL = apiBase,
            siteHost = company["siteHost"]?.scalar?.stringValue ?: "",
            status = statusNumber,
            statusLabel = statusLabel,
        )
    }

    data class Company(
        val code: String,
        val name: String,
        val apiBaseURL: URI,
        val siteHost: String,
        val status: Int,
        val statusLabel: String,
    )

    /**
     * 조회 모듈 에러. 같은 종류이고 부가 값이 같으면 동등하다.
     */
    sealed class LookupError(message: String) : Exception(message) {
        /** 동등 비교에 쓰는 부가 값. */
        protected open val payload: List<Any>
            get() = emptyList()

        override fun equals(other: Any?): Boolean =
            other is LookupError && other.javaClass == javaClass && other.payload == payload

        override fun hashCode(): Int = this::class.hashCode() * 31 + payload.hashCode()

        class EmptyCode : LookupError("회사 코드를 입력하세요")
        class UnknownCode : LookupError("등록되지 않은 회사 코드입니다")
        class NotConfigured(val reason: String) : LookupError(reason) {
            override val payload: List<Any>
                get() = listOf(reason)
        }
        class Unauthorized(val reason: String) : LookupError(reason) {
            override val payload: List<Any>
                get() = listOf(reason)
        }
        class Malformed(val reason: String) : LookupError(reason) {
            override val payload: List<Any>
                get() = listOf(reason)
        }
        class NotApproved(val status: Int, val label: String) :
            LookupError("승인되지 않은 회사입니다 (Status=$status $label)") {
            override val payload: List<Any>
                get() = listOf(status, label)
        }
        class Blocked(val reason: String) : LookupError(reason) {
            override val payload: List<Any>
                get() = listOf(reason)
        }
        /** 3xx 응답. 따라가지 않고 Location 을 그대로 담는다. */
        class Redirected(val target: String) : LookupError("조회가 다른 곳으로 넘겨졌습니다: $target") {
            override val payload: List<Any>
                get() = listOf(target)
        }
        class Unreachable(val reason: String) : LookupError(reason) {
            override val payload: List<Any>
                get() = listOf(reason)
        }
    }

    /** 응답의 상태·Location·바디. */
    private class Reply(val status: Int, val location: String, val body: ByteArray)

    /**
     * 자동리다이렉트를 끈 단발 요청. 3xx 응답은 그대로 돌려준다. 끝나면 연결을 끊는다.
     */
    private suspend fun request(url: URI): Reply = withContext(Dispatchers.IO) {
        val connection = openConnection(url)
            ?: throw LookupError.Malformed("HTTP 응답이 아닙니다")
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = requestTimeoutMillis
            connection.readTimeout = requestTimeoutMillis
            connection.useCaches = false
            connection.instanceFollowRedirects = false               // 리다이렉트 비추종
            connection.setRequestProperty("Accept", "application/json")
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream                               // 4xx/5xx 도 바디 파싱용
            }
            val location = connection.getHeaderField("Location") ?: ""
            val body = readAll(stream)
            Reply(statusCode, location, body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * InputStream 을 닫으며 전량 읽는다. 스트림이 없으면 빈 배열. 매 읽기 전에 코루틴 취소를 확인한다.
     */
    private suspend fun readAll(stream: InputStream?): ByteArray {
        if (stream == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        stream.use { input ->
            while (true) {
                coroutineContext.ensureActive()
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
            }
        }
        return out.toByteArray()
    }

    /**
     * 디렉터리 베이스 URL + `/company.ashx?code=CODE`.
     */
    private fun lookupURL(normalizedCode: String): URI {
        val baseString = baseURL.toString().trimEnd('/')
        return URI("$baseString/company.ashx?code=${queryEncoded(normalizedCode)}")
    }

    /**
     * 디렉터리가 돌려준 `apiBaseUrl` 에 API 경로를 보장한다 — 이미 경로가 있으면 그대로,
     * 호스트 루트만이면 `/api` 를 붙인다.
     */
    private fun withAPIPath(url: URI): URI {
        val path = url.path ?: ""
        if (path.isNotEmpty() && path != "/") {
            return url
        }
        val baseString = url.toString().trimEnd('/')
        return URI("$baseString/api")
    }

    companion object {
        /** 접속이 허용되는 승인 상태 값. */
        const val approvedStatus: Int = 2

        // 쿼리 파라미터 인코딩: 공백은 %20 으로 보낸다.
        private fun queryEncoded(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
