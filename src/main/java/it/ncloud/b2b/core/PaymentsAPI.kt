package it.ncloud.b2b.core

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Read-only client for the `listPayments` endpoint. Given a company and customer it returns their
 * payment records.
 *
 * `openConnection` lets callers supply the connection; a non-empty key is sent in the `X-Api-Key`
 * header.
 */
class PaymentsAPI(
  private val baseURL: URI,
  apiKey: String,
  private val requestTimeoutMillis: Int = 20_000,
  private val openConnection: (URI) -> HttpURLConnection? = { uri ->
    uri.toURL().openConnection() as? HttpURLConnection
  },
) {
  private val apiKey: String = apiKey.trim()

  /** One payment record. Mirrors a `/listPayments` row. */
  data class Row(
    val seq: Int,
    /** Link to an invoice row when `> 0`. */
    val invoiceSeq: Int,
    val invoiceNo: String,
    val status: String,
    val amount: Int,
    val method: String,
  ) {
    /** Settled iff its status is `"paid"`. */
    val isSettled: Boolean get() = status.equals("paid", ignoreCase = true)
  }

  /** Fetch this company+customer's payment records. Null on any failure (offline / upstream error). */
  suspend fun fetch(companySeq: Int, customerSeq: Int): List<Row>? = withContext(Dispatchers.IO) {
    val body = JSONObject()
      .put("companySeq", companySeq)
      .put("customerSeq", customerSeq)
      .toString()

    val uri = URI("${baseURL.toString().trimEnd('/')}/listPayments")

    val connection =
      runCatching {
          openConnection(uri)?.apply {
            requestMethod = "POST"
            connectTimeout = requestTimeoutMillis
            readTimeout = requestTimeoutMillis
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (apiKey.isNotEmpty()) setRequestProperty("X-Api-Key", apiKey)
          }
        }
        .getOrNull() ?: return@withContext null

    val json =
      runCatching {
          connection.outputStream.use { it.write(body.toByteArray()) }

          if (connection.responseCode != 200) return@withContext null

          connection.inputStream.bufferedReader().use { it.readText() }
        }
        .getOrNull() ?: return@withContext null

    runCatching { connection.disconnect() }

    val payments = runCatching { JSONObject(json).optJSONArray("payments") }.getOrNull() ?: return@withContext null

    (0 until payments.length()).mapNotNull { i ->
      payments.optJSONObject(i)?.let { p ->
        Row(
          seq = p.optInt("seq"),
          invoiceSeq = p.optInt("invoiceSeq"),
          invoiceNo = p.optString("invoiceNo", ""),
          status = p.optString("status", "").lowercase(),
          amount = p.optInt("amount"),
          method = p.optString("method", ""),
        )
      }
    }
  }

  companion object {
    /** Invoice seqs (`> 0`) that have a settled payment. */
    @JvmStatic
    fun settledInvoiceSeqs(rows: List<Row>): Set<Int> =
      rows.filter { it.isSettled }.map { it.invoiceSeq }.filter { it > 0 }.toSet()
  }
}
