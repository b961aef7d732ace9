package it.ncloud.b2b.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class PaymentMethodsAPI(
    private val baseURL: URI,
    apiKey: String,
    private val requestTimeoutMillis: Int = 20_000,
    private val openConnection: (URI) -> HttpURLConnection? = { uri ->
        uri.toURL().openConnection() as? HttpURLConnection
    }
) {
    // A blank key trims to empty, and then no X-Api-Key header is sent.
    private val apiKey: String = apiKey.trim()

    data class Options(
        val card: Boolean,
        val ach: Boolean,
        val check: Boolean,
        val mode: String,
        val currency: String
    ) {
        val isTestMode: Boolean
            get() = mode.equals("test", ignoreCase = true)

        /**
         * The methods this build can offer: card additionally requires
         * [buildSupportsCardPayments]; the other fields are kept as they are.
         */
        val supported: Options
            get() = copy(card = buildSupportsCardPayments && card)

        companion object {
            /** Whether this build can run card payments. */
            const val buildSupportsCardPayments: Boolean = true

            /**
             * The fallback used when the methods are unknown: card and ACH
             * disabled, check enabled.
             */
            val unknown: Options = Options(
                card = false,
                ach = false,
                check = true,
                mode = "",
                currency = "usd"
            )
        }
    }

    /**
     * Returns the available methods, or `null` on transport failure, a non-200
     * response or an unusable body.
     *
     * Runs on [Dispatchers.IO].
     */
    suspend fun fetch(): Options? = withContext(Dispatchers.IO) {
        val uri = endpoint(baseURL, "paymentmethods.ashx")
        // A connection that cannot be opened is treated like an offline result.
        val connection = try {
            // An opener that throws or returns a non-HTTP connection both end here as null.
            openConnection(uri)
        } catch (e: Exception) {
            null
        } ?: return@withContext null
        val body = try {
            connection.requestMethod = "GET"
            connection.connectTimeout = requestTimeoutMillis
            connection.readTimeout = requestTimeoutMillis
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "application/json")
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }
            connection.useCaches = false
            // Any other status, including other 2xx codes, yields null without reading the body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            connection.inputStream.use { it.readBytes() }
        } catch (e: CancellationException) {
            // CancellationException extends RuntimeException, so it must be rethrown here first;
            // otherwise cancelling the caller would quietly turn into a null result.
            throw e
        } catch (e: IOException) {
            return@withContext null
        } catch (e: RuntimeException) {
            // Unchecked failures from the connection are treated like I/O failures.
            return@withContext null
        } finally {
            // Runs on every exit, including the early non-200 return, so the connection is always
            // released.
            connection.disconnect()
        }
        options(body)
    }

    private fun options(body: ByteArray): Options? {
        /** Lenient bool read: a missing or non-bool value is false. */
        fun flag(obj: JSONObject, key: String): Boolean = obj.opt(key) as? Boolean ?: false

        val response = jsonObject(body) ?: return null
        // Only a JSON boolean true passes; a string "true" or a missing field rejects the
        // response.
        if (response.opt("ok") as? Boolean != true) return null
        val methods = response.opt("methods") as? JSONObject ?: return null
        return Options(
            flag(methods, "card"),
            flag(methods, "ach"),
            flag(methods, "check"),
            response.opt("mode") as? String ?: "",
            response.opt("currency") as? String ?: "usd"
        )
    }

    private companion object {
        /** `null` unless the bytes are a JSON object; a leading byte-order mark is tolerated. */
        fun jsonObject(body: ByteArray): JSONObject? {
            val s = body.toString(Charsets.UTF_8).removePrefix("\uFEFF")
            return try {
                JSONObject(s)
            } catch (e: JSONException) {
                null
            }
        }

        fun endpoint(base: URI, name: String): URI {
            val joined = base.toString().trimEnd('/') + "/" + name
            return URI(joined)
        }
    }
}
