package it.ncloud.b2b.core

import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Invoice-payment client.
 *
 * Requests a PaymentIntent for a specific open invoice via the
 * `createInvoicePaymentIntent` edge function.
 *
 * Exposes no Stripe types; the UI layer owns presenting the pay sheet.
 *
 * - Auth: the API key is sent only via an `X-Api-Key` header, never in the URL. A 401 maps to
 *   [Failure.Unauthorized].
 * - Idempotency: the caller mints an [idempotencyKey] (per device + invoice) and sends it with
 *   the request.
 * - Hand-rolled `HttpURLConnection` + structured `sealed class` outcomes + an injected seam
 *   ([openConnection]) so it is testable without the network.
 *
 * The edge function returns `{ ok:true, clientSecret, paymentIntentId, publishableKey,
 * ephemeralKey, stripeCustomerId, amount, currency, invoiceNo, mode }` on success or
 * `{ ok:false, error }` on failure.
 */
class InvoicePaymentAPI(
    /** Base URL of the edge functions (no trailing slash needed). */
    private val baseURL: URI,
    apiKey: String,
    private val requestTimeoutMillis: Int = 30_000,
    /**
     * Seam for tests: map a URI to a (pre-configured) HttpURLConnection. Defaults to a real
     * URL connection opener.
     */
    private val openConnection: (URI) -> HttpURLConnection? = { uri ->
        uri.toURL().openConnection() as? HttpURLConnection
    }
) {
    // Trimmed so a whitespace-only key counts as empty and the header is left out.
    private val apiKey: String = apiKey.trim()

    /** Everything the UI needs to present the pay sheet. [toString] redacts the secrets so a
     * log line can never leak a clientSecret or ephemeralKey. */
    class Ready(
        val clientSecret: String,
        val publishableKey: String,
        /** Stripe Customer ephemeral key — "" when the server sends none. */
        val ephemeralKey: String,
        /** Stripe Customer id — "" when the server sends none. */
        val stripeCustomerId: String,
        val paymentIntentId: String,
        /** Amount to charge, in SMALLEST UNITS (cents) — from the server. */
        val amount: Int,
        val currency: String,
        /** The human-readable invoice number — display only. */
        val invoiceNo: String,
        /** "test" or "live". */
        val mode: String
    ) {
        /** True when [mode] is "test" (case-insensitive). */
        val isTestMode: Boolean get() = mode.equals("test", ignoreCase = true)

        /** Convenience: the major-unit amount (cents → dollars) as a [BigDecimal] for display. */
        val amountValue: BigDecimal get() = BigDecimal(amount).movePointLeft(2)

        /** Redact the secrets — never let a clientSecret/ephemeralKey reach a log. */
        override fun toString(): String =
            "Ready(invoiceNo=$invoiceNo, amount=$amount, mode=$mode)"
    }

    /** Outcome of [start]. */
    sealed class Outcome {
        /**
         * Ready is not a data class, so two Success values are equal only when they hold the same
         * Ready instance.
         */
        data class Success(val ready: Ready) : Outcome()
        data class Failed(val why: Failure) : Outcome()
    }

    sealed class Failure {
        /** 401, or `{ok:false,error:"unauthorized"}` — the API key is missing or rejected. */
        data object Unauthorized : Failure()
        /** `{ok:false,error:"nothing_due"}` or `{ok:false,error:"already_paid"}`. */
        data object NothingDue : Failure()
        /** `{ok:false,error:"invoice_not_found"}`. */
        data object InvoiceNotFound : Failure()
        /** Any other error label, or a non-2xx without a decodable body. [reason] is a short
         * machine label. */
        data class Server(val reason: String) : Failure()
        /** No connection could be opened, or the request failed in transport. */
        data object Unreachable : Failure()
        /** A 200 with a body that could not be decoded, or a reply lacking a required field. */
        data object Malformed : Failure()
    }

    /**
     * Call the `createInvoicePaymentIntent` edge function. Transport errors, a malformed
     * response and the 401 all collapse to a [Failure]; cancellation propagates.
     *
     * The caller should thread the SAME [idempotencyKey] for a given (device, invoice) on
     * retries; see [idempotencyKey].
     */
    suspend fun start(
        companySeq: Int,
        customerSeq: Int,
        invoiceSeq: Int,
        method: String,
        idempotencyKey: String
    ): Outcome = withContext(Dispatchers.IO) {
        val url = endpoint(baseURL, "createInvoicePaymentIntent")
        // An opener that throws or returns null, such as a non-HTTP scheme failing the cast, maps
        // to Unreachable, and no disconnect is needed.
        val connection = try {
            openConnection(url)
        } catch (e: Exception) {
            null
        } ?: return@withContext Outcome.Failed(Failure.Unreachable)
        try {
            // The API key goes in a header only — never the URL.
            // No client-supplied amount is sent.
            val body = JSONObject()
                .put("companySeq", companySeq)
                .put("customerSeq", customerSeq)
                .put("invoiceSeq", invoiceSeq)
                .put("method", method)
                .put("idempotencyKey", idempotencyKey)
            // The length is counted in UTF-8 bytes, not characters, to match the fixed-length
            // streaming mode.
            val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)

            // All request properties must be set before the output stream is opened; after that
            // the connection rejects changes.
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = requestTimeoutMillis
            connection.readTimeout = requestTimeoutMillis
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            if (apiKey.isNotEmpty()) {
                connection.setRequestProperty("X-Api-Key", apiKey)
            }
            connection.useCaches = false
            // The declared length must equal the bytes written below, and it must be set before
            // the output stream is opened.
            connection.setFixedLengthStreamingMode(bodyBytes.size)
            connection.outputStream.use { it.write(bodyBytes) }

            // Reading the status sends the request and waits for the reply headers.
            val code = connection.responseCode
            // A body that cannot be read is treated as absent; the status code still decides.
            val payload = try {
                if (code in 200..299) {
                    connection.inputStream!!.use { it.readBytes() }
                } else {
                    connection.errorStream?.use { it.readBytes() }
                }
            } catch (e: IOException) {
                null
            }

            // 401: the API key is missing or rejected.
            if (code == 401) return@withContext Outcome.Failed(Failure.Unauthorized)

            // An absent or undecodable body yields Malformed only for exactly 200; any other
            // status, including other 2xx codes, becomes Server("HTTP <code>").
            val json = payload?.let {
                runCatching { JSONObject(it.toString(Charsets.UTF_8)) }.getOrNull()
            } ?: return@withContext Outcome.Failed(
                if (code == 200) Failure.Malformed else Failure.Server("HTTP $code")
            )

            // Only a JSON boolean true counts as success; "true" as a string or 1 falls through to
            // the error mapping.
            if (json.opt("ok") != true) {
                // Lowercased so "NOTHING_DUE" still matches; a missing or non-string error becomes
                // "unknown".
                val errTag = (json.opt("error") as? String).orEmpty().lowercase()
                return@withContext Outcome.Failed(
                    when (errTag) {
                        "nothing_due" -> Failure.NothingDue
                        "already_paid" -> Failure.NothingDue
                        "invoice_not_found" -> Failure.InvoiceNotFound
                        "unauthorized" -> Failure.Unauthorized
                        else -> Failure.Server(errTag.ifEmpty { "unknown" })
                    }
                )
            }

            // Only these two fields are required; the others default to "".
            val clientSecret = json.opt("clientSecret") as? String ?: ""
            val publishableKey = json.opt("publishableKey") as? String ?: ""
            if (clientSecret.isEmpty() || publishableKey.isEmpty()) {
                return@withContext Outcome.Failed(Failure.Malformed)
            }

            Outcome.Success(
                Ready(
                    clientSecret = clientSecret,
                    publishableKey = publishableKey,
                    ephemeralKey = json.optStringOrEmpty("ephemeralKey"),
                    stripeCustomerId = json.optStringOrEmpty("stripeCustomerId"),
                    paymentIntentId = json.optStringOrEmpty("paymentIntentId"),
                    amount = when (val a = json.opt("amount")) {
                        is Int -> a
                        is Long -> a.toInt()
                        is Number -> a.toInt()
                        is String -> a.toIntOrNull() ?: 0
                        else -> 0
                    },
                    currency = json.optStringOrEmpty("currency").ifEmpty { "usd" },
                    invoiceNo = json.optStringOrEmpty("invoiceNo"),
                    mode = json.optStringOrEmpty("mode")
                )
            )
        } catch (e: CancellationException) {
            // java.util.concurrent.CancellationException is itself a RuntimeException, so this
            // clause must stay before the RuntimeException one or cancellation would turn into
            // Unreachable.
            throw e // cooperative cancellation must propagate
        } catch (e: IOException) {
            // Timeout / connection refused / DNS — no readable network.
            Outcome.Failed(Failure.Unreachable)
        } catch (e: RuntimeException) {
            // Runtime errors raised while building or sending the request are reported as
            // Unreachable too.
            Outcome.Failed(Failure.Unreachable)
        } finally {
            // Runs for every outcome after a connection exists, including cancellation.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Build the per-(device, invoice) idempotency key. Stable across retries for the same
         * invoice on the same device.
         */
        fun idempotencyKey(deviceID: String, invoiceSeq: Int): String {
            // Hyphens are removed before taking 16 characters, so "ab12-cd34-ef56-gh78-ij90" with
            // invoice 42 gives "inv42-ab12cd34ef56gh78". Device ids that match in their first 16
            // non-hyphen characters share a key.
            val compactDevice = deviceID.replace("-", "").take(16)
            return "inv$invoiceSeq-$compactDevice"
        }

        private fun endpoint(base: URI, name: String): URI {
            // All trailing slashes are stripped, so a base ending "/fn//" gives
            // "/fn/createInvoicePaymentIntent".
            val root = base.toString().trimEnd('/')
            return URI("$root/$name")
        }

        private fun JSONObject.optStringOrEmpty(key: String): String =
            (opt(key) as? String).orEmpty()
    }
}
