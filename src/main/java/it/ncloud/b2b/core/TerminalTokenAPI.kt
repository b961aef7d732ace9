package it.ncloud.b2b.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 단말기 연결(Connection) 토큰 발급 API 클라이언트 (TerminalTokenAPI)
 *
 * - 요청: `POST {baseURL}/terminalConnectionToken`, Content-Type: application/json,
 *   Body: `{companySeq, customerSeq}`. `X-Api-Key` 헤더는 키가 비어 있으면 생략한다.
 * - 응답: `{ok:true, secret:"..."}` / 실패는 `{ok:false, error}`.
 * - 실패는 예외 대신 전부 [Outcome.Failed]로 돌려준다.
 */
class TerminalTokenAPI(
    private val baseURL: URI,
    apiKey: String,
    private val requestTimeoutMillis: Int = 20_000,
    // 테스트 등에서 연결 생성을 바꿔 끼울 수 있도록 주입받는다.
    private val openConnection: (URI) -> HttpURLConnection? = { it.toURL().openConnection() as? HttpURLConnection },
) {
    // Trimmed so a blank key omits the X-Api-Key header instead of sending whitespace.
    private val apiKey: String = apiKey.trim()

    sealed class Outcome {
        /** 성공: 응답의 `secret` 필드. */
        class Success(val secret: String) : Outcome() {
            // 로그/진단 출력에서 `secret`이 그대로 찍히지 않도록 가려 둔다.
            override fun toString() = "Success(secret=<가림>)"
        }

        /** 발급 실패 사유. */
        data class Failed(val why: Failure) : Outcome()
    }

    /** 발급 실패 사유. */
    sealed class Failure {
        /** HTTP 401 또는 `{ok:false, error:"unauthorized"}`. */
        data object Unauthorized : Failure()

        /** 연결 생성 실패 / 요청 중 네트워크 예외. */
        data object Unreachable : Failure()

        /** HTTP 200인데 본문이 없거나 JSON 파싱 실패, 또는 `{ok:true}`인데 `secret` 필드 부재/빈 문자열. */
        data object Malformed : Failure()

        /** `{ok:false, error:"<그 외>"}`의 `error` 문자열(없으면 `"unknown"`), 또는 본문을 읽지 못한 비-200 응답의 `"HTTP <코드>"`. */
        data class Server(val reason: String) : Failure()
    }

    // 실패는 전부 `Outcome.Failed`로 담아 돌려준다. 코루틴 취소만은 그대로 다시 던진다.
    suspend fun fetch(companySeq: Int, customerSeq: Int): Outcome = withContext(Dispatchers.IO) {
        val uri = URI(baseURL.toString().trimEnd('/') + "/terminalConnectionToken")
        val connection = try {
            openConnection(uri)
        } catch (e: Exception) {
            null
        } ?: return@withContext Outcome.Failed(Failure.Unreachable)

        val body = JSONObject()
            .put("companySeq", companySeq)
            .put("customerSeq", customerSeq)
            .toString().toByteArray(Charsets.UTF_8)

        val (status, responseBytes) = try {
            connection.run {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = requestTimeoutMillis
                readTimeout = requestTimeoutMillis
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (apiKey.isNotEmpty()) setRequestProperty("X-Api-Key", apiKey)
                useCaches = false
                // Length is the UTF-8 byte count, not the character count, and must be fixed
                // before outputStream opens.
                setFixedLengthStreamingMode(body.size)
                outputStream.use { it.write(body) }
            }

            val status = connection.responseCode
            // 본문을 읽다 실패하면 본문 없음으로 취급한다.
            val responseBytes = try {
                if (status in 200..299) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    // errorStream can be null, which leaves responseBytes null and yields
                    // Server("HTTP <code>").
                    connection.errorStream?.use { it.readBytes() }
                }
            } catch (e: IOException) {
                null
            }
            status to responseBytes
        } catch (e: CancellationException) {
            connection.disconnect()
            throw e
        } catch (e: IOException) {
            connection.disconnect()
            return@withContext Outcome.Failed(Failure.Unreachable)
        } catch (e: RuntimeException) {
            connection.disconnect()
            return@withContext Outcome.Failed(Failure.Unreachable)
        } finally {
            // Runs on every path, success included, so the connection is always released once the
            // body is read.
            connection.disconnect()
        }

        // A 401 is decided before the body is read as JSON, so its contents are ignored.
        if (status == 401) return@withContext Outcome.Failed(Failure.Unauthorized)

        // 본문 파싱. 실패하면 HTTP 200은 malformed, 그 외는 상태 코드를 사유로 삼는다.
        val json = responseBytes
            ?.let {
                // An empty or non-object body throws here. For example, 204 with no body ends as
                // Server("HTTP 204"), because only 200 maps to Malformed.
                try {
                    JSONObject(String(it, Charsets.UTF_8))
                } catch (e: Exception) {
                    null
                }
            }
            ?: return@withContext Outcome.Failed(
                if (status == 200) Failure.Malformed else Failure.Server("HTTP $status")
            )

        // `ok`가 true가 아니면 `error` 문자열로 unauthorized / server(reason)를 가린다.
        val ok = (json.opt("ok") as? Boolean) == true
        // A missing or non-Boolean `ok` (e.g. the string "true") counts as failure.
        if (!ok) {
            // Matching is case-insensitive, so "Unauthorized" also maps to Unauthorized.
            val reason = ((json.opt("error") as? String)?.lowercase() ?: "")
            return@withContext if (reason == "unauthorized") Outcome.Failed(Failure.Unauthorized)
            else Outcome.Failed(Failure.Server(reason.ifEmpty { "unknown" }))
        }

        // `secret` 누락/빈값 → malformed.
        val secret = json.opt("secret") as? String ?: ""
        if (secret.isEmpty()) return@withContext Outcome.Failed(Failure.Malformed)
        Outcome.Success(secret)
    }
}
