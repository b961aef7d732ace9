/*
 * Downloads a URL into a file on the IO dispatcher, returning that file after a 2xx response and
 * null otherwise. If the connection can't be set up, it returns null without touching anything;
 * once connected, every exit path disconnects. Any I/O or runtime failure deletes the destination,
 * even one raised before writing began, so a truncated file is never returned.
 */
package it.ncloud.b2b.core

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real [CatalogDownloader] using [HttpURLConnection]. Writes the response body to [destination]. A non-2xx response
 * returns null; an I/O or runtime error deletes the partial file and returns null. Cancellation is honored.
 */
class HttpCatalogDownloader(
    private val connectTimeoutMillis: Int = 60_000,
    private val readTimeoutMillis: Int = 60_000,
) : CatalogDownloader {

    override suspend fun download(url: URI, destination: File): File? = withContext(Dispatchers.IO) {
        // `as?` yields null for non-HTTP schemes such as file:, while malformed or relative URIs
        // throw in toURL; both end as null.
        val connection = try {
            url.toURL().openConnection() as? HttpURLConnection
        } catch (_: Exception) {
            null
        } ?: return@withContext null

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            // Reading responseCode sends the request, so error statuses are rejected before
            // touching inputStream, which throws for them.
            val code = connection.responseCode
            if (code !in 200..299) {
                return@withContext null
            }
            connection.inputStream.use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
            }
            destination
        } catch (e: CancellationException) {
            // The partial file is removed, but the exception is rethrown so the coroutine still
            // cancels.
            destination.delete()
            throw e
        } catch (_: IOException) {
            destination.delete()
            null
        } catch (_: RuntimeException) {
            destination.delete()
            null
        } finally {
            // This also runs on the early non-2xx return.
            connection.disconnect()
        }
    }
}
