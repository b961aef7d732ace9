/*
 * Authenticates a customer by posting the company number, trimmed ID and password as a JSON object
 * to a getB2BCustomerLogin endpoint under a base URI, then turns the JSON reply into a Session.
 * signIn builds the body and validates the reply. post runs the blocking HTTP exchange on the IO
 * dispatcher and returns the raw bytes. Failures are mapped to AuthError subtypes, and coroutine
 * cancellation is rethrown unchanged.
 */
package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** getB2BCustomerLogin 호출로 실제 인증하는 [AuthService]. */
class CustomerLoginAuth(
    private val baseURL: URI,
    private val companySeq: Int,
    private val openConnection: (URI) -> HttpURLConnection? = { (it.toURL().openConnection() as? HttpURLConnection) },
    private val timeoutMillis: Int = 60_000,
) : AuthService {

    override suspend fun signIn(id: String, password: String): Session {
        // A blank or whitespace-only ID is rejected before any network call.
        if (id.trim().isEmpty()) throw AuthError.InvalidCredentials()

        val body: Map<String, SQLValue> = linkedMapOf(
            "CompanySeq" to sqlInt(companySeq),
            "ID" to sqlText(id.trim()),
            "Password" to sqlText(password),
        )
        val data = post(body)

        // A parse exception and a top-level value that is not an object both become the same
        // Server error.
        val root = try {
            (JSONRows.parse(data) as? JSONRows.Value.Obj)?.fields
        } catch (e: Exception) {
            null
        } ?: throw AuthError.Server("응답을 해석할 수 없습니다")

        // Result is trimmed and upper-cased, so " ok " passes, while a missing field counts as bad
        // credentials.
        val result = root["Result"]?.scalar?.stringValue?.trim()?.uppercase()
        if (result != "OK") throw AuthError.InvalidCredentials()

        // A missing CustomerSeq is treated as a server fault, but zero or a negative value means
        // rejection.
        val customerSeq = root["CustomerSeq"]?.scalar?.intValue
            ?: throw AuthError.Server("응답에 CustomerSeq 가 없습니다")
        if (customerSeq <= 0) throw AuthError.InvalidCredentials()

        // IsActive defaults to 1 when absent, so only an explicit 0 blocks the login.
        val isActive = root["IsActive"]?.scalar?.intValue ?: 1
        if (isActive == 0) throw AuthError.InvalidCredentials()

        // Falls back to the configured company number when the reply omits it.
        val returnedCompanySeq = root["CompanySeq"]?.scalar?.intValue ?: companySeq
        val customerName = root["CustomerName"]?.scalar?.stringValue?.trim().orEmpty()

        return Session(
            returnedCompanySeq,
            customerSeq,
            customerName,
            id,
            null,
            null,
            null,
            true,
        )
    }

    private suspend fun post(body: Map<String, SQLValue>): ByteArray = withContext(Dispatchers.IO) {
        val url = baseURL.toString()
        val target = try {
            URI(if (url.endsWith("/")) url + "getB2BCustomerLogin" else url + "/getB2BCustomerLogin")
        } catch (e: Exception) {
            throw AuthError.Transport("주소를 만들 수 없습니다: $e")
        }

        val bytes = jsonObjectText(body).toByteArray(Charsets.UTF_8)
        val connection = try {
            openConnection(target)
        } catch (e: CancellationException) {
            // Rethrown so the generic Exception branch does not turn cancellation into a Transport
            // error.
            throw e
        } catch (e: Exception) {
            throw AuthError.Transport(e.message ?: "$e")
        } ?: throw AuthError.Transport("HTTP 연결을 만들 수 없습니다: $target")

        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx response reaches the status check and becomes
            // Blocked.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.useCaches = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.setFixedLengthStreamingMode(bytes.size)

            connection.outputStream.use { it.write(bytes) }

            val code = connection.responseCode
            when {
                // For example, 500 falls through to the last branch and becomes Server("HTTP
                // 500").
                code == 404 || code == 405 -> throw AuthError.EndpointMissing()
                code == 401 -> throw AuthError.InvalidCredentials()
                code in 300..399 || code == 403 -> throw AuthError.Blocked("HTTP $code")
                code !in 200..299 -> throw AuthError.Server("HTTP $code")
            }

            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            connection.inputStream.use { input ->
                while (true) {
                    // Stops reading a slow body once the coroutine is cancelled.
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                }
            }
            out.toByteArray()
        } catch (e: AuthError) {
            // AuthErrors from the status check pass through instead of being rewrapped as
            // Transport by the branches below.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw AuthError.Transport(e.message ?: "$e")
        } catch (e: RuntimeException) {
            throw AuthError.Transport(e.message ?: "$e")
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }
}
