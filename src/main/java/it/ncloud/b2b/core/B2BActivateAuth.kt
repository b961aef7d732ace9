/*
 * Signs a user in by posting the company code, login id, password and device id as a JSON object
 * to the b2bActivate endpoint, then turning the parsed reply into an authenticated Session. signIn
 * builds the request body and reads the reply fields. post resolves the URI, sends the request on
 * the IO dispatcher and maps HTTP statuses to AuthError kinds. readAll drains the response and
 * checks for cancellation between reads. Failures surface as AuthError, except coroutine
 * cancellation, which is rethrown unchanged.
 */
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
 * Sign-in against the `b2bActivate` endpoint. The request is a flat map of SQL-literal values
 * posted as a JSON object; the response is a JSON object whose fields become the [Session].
 */
class B2BActivateAuth(
    private val baseURL: URI,
    private val companyCode: String,
    private val deviceID: String,
    private val openConnection: (URI) -> HttpURLConnection? = { uri ->
        uri.toURL().openConnection() as? HttpURLConnection
    },
    private val timeoutMillis: Int = 60_000,
) : AuthService {

    override suspend fun signIn(id: String, password: String): Session {
        // A linked map keeps insertion order, so the four fields are iterated in the order listed.
        val body: Map<String, SQLValue> = linkedMapOf(
            "CompanyCode" to sqlText(companyCode),
            "LoginId" to sqlText(id),
            "Password" to sqlText(password),
            "DeviceId" to sqlText(deviceID),
        )

        val bytes = post("b2bActivate", body)
        // A parse exception and a top-level value that is not an object both become null, and so
        // end in the same Server error.
        val fields = try {
            (JSONRows.parse(bytes) as? JSONRows.Value.Obj)?.fields
        } catch (_: Exception) {
            null
        } ?: throw AuthError.Server("응답을 해석할 수 없습니다")

        // Both sequence numbers are required; if either is absent or has no int value, sign-in
        // fails with a Server error.
        val customerSeq = fields["CustomerSeq"]?.scalar?.intValue
            ?: throw AuthError.Server("응답을 해석할 수 없습니다")
        val companySeq = fields["CompanySeq"]?.scalar?.intValue
            ?: throw AuthError.Server("응답을 해석할 수 없습니다")
        // The remaining fields are optional: a missing name becomes "", a missing token or company
        // name stays null, and a blank ApiBaseUrl such as "  " also becomes null.
        val customerName = fields["CustomerName"]?.scalar?.stringValue.orEmpty()
        val token = fields["AccessToken"]?.scalar?.stringValue
        val apiBase = fields["ApiBaseUrl"]?.scalar?.stringValue?.takeIf { it.isNotBlank() }
        val companyName = fields["CompanyName"]?.scalar?.stringValue

        return Session(
            companySeq = companySeq,
            customerSeq = customerSeq,
            customerName = customerName,
            // The login id entered by the user.
            loginID = id,
            accessToken = token,
            apiBaseURL = apiBase,
            companyName = companyName,
            isAuthenticated = true,
        )
    }

    private fun endpointURI(operation: String): URI {
        val base = baseURL.toString()
        val slashed = if (base.endsWith("/")) base else "$base/"
        return URI(slashed + operation)
    }

    private suspend fun post(operation: String, body: Map<String, SQLValue>): ByteArray =
        withContext(Dispatchers.IO) {
            val uri = try {
                endpointURI(operation)
            } catch (e: Exception) {
                throw AuthError.Transport("주소를 만들 수 없습니다: $e")
            }
            val bodyBytes = jsonObjectText(body).toByteArray(Charsets.UTF_8)

            // Cancellation is caught before the general handler so it is not turned into a
            // Transport error. A null connection, such as one from a non-HTTP URL with the default
            // opener, also fails as Transport.
            val connection = try {
                openConnection(uri)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                throw AuthError.Transport(e.message ?: e.toString())
            } ?: throw AuthError.Transport("HTTP 연결을 만들 수 없습니다: $uri")

            try {
                connection.requestMethod = "POST"
                // Redirects are not followed, so a 3xx status reaches the mapping below and is
                // reported as Blocked.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.useCaches = false
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                // Fixed-length mode sends exactly bodyBytes.size bytes and must be set before the
                // output stream is opened.
                connection.setFixedLengthStreamingMode(bodyBytes.size)

                connection.outputStream.use { it.write(bodyBytes) }

                val status = connection.responseCode

                // Status → AuthError.*
                when (status) {
                    // 404 and 405 mean the endpoint is missing, and 401 means bad credentials.
                    HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD -> throw AuthError.EndpointMissing()
                    HttpURLConnection.HTTP_UNAUTHORIZED -> throw AuthError.InvalidCredentials()
                    in 300..399, HttpURLConnection.HTTP_FORBIDDEN -> throw AuthError.Blocked("HTTP $status")
                }
                // Any other non-2xx status, for example 500, is reported as a Server error.
                if (status !in 200..299) {
                    throw AuthError.Server("HTTP $status")
                }

                return@withContext readAll(connection.inputStream)
            } catch (e: AuthError) {
                throw e
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: IOException) {
                throw AuthError.Transport(e.message ?: e.toString())
            } catch (e: RuntimeException) {
                throw AuthError.Transport(e.message ?: e.toString())
            } finally {
                // This runs on success too, but only after readAll has drained the whole body.
                connection.disconnect()
            }
        }

    private suspend fun readAll(stream: InputStream?): ByteArray {
        // A null stream gives an empty array, which then fails parsing in signIn.
        if (stream == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        stream.use { input ->
            while (true) {
                // Checking between reads lets a cancelled coroutine stop a slow download, and post
                // rethrows the resulting exception.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
            }
        }
        return out.toByteArray()
    }
}
