package it.ncloud.b2b.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real [ImageFetcher]. GETs [url] with bounded connect/read timeouts on an IO dispatcher and returns the body
 * bytes. A non-2xx response, an empty body, an I/O or a runtime error returns null. Cancellation is honored.
 */
class HttpImageFetcher(
    private val timeoutMillis: Int = 20_000,
) : ImageFetcher {

    override suspend fun fetch(url: URI): ByteArray? = withContext(Dispatchers.IO) {
        val connection = try {
            // A non-HTTP scheme yields null here, as does a malformed URL.
            url.toURL().openConnection() as? HttpURLConnection
        } catch (_: Exception) {
            null
        } ?: return@withContext null

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            val code = connection.responseCode
            if (code !in 200..299) {
                return@withContext null
            }
            // The whole body is held in memory; an empty one counts as failure.
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) null else bytes
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
