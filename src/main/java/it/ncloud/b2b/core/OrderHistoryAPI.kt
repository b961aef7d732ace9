/*
 * Fetches a customer's order and invoice history and their item lines from a remote server, and
 * turns the response rows into value objects. Each public method builds a small JSON body with
 * jsonObject, sends it through post on the IO dispatcher, parses the reply with JSONRows.rows, and
 * maps each row with defaults for missing fields. The only shared state is the immutable
 * constructor values, and calls can run in any order. Each value class compares its BigDecimal
 * fields with sameNumber and numberHash rather than the generated data-class members.
 */
package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 서버에서 기간별 주문·송장 이력과 품목 상세를 가져온다.
 */
class OrderHistoryAPI(
    private val baseURL: URI,
    private val companySeq: Int,
    private val customerSeq: Int,
    /** 응답에서 이 매장의 행만 남기는 데 쓰는 값 */
    private val customerID: String,
    private val salesmanSeq: Int = 0,
    private val requestTimeoutMillis: Int = 30_000,
    /** 연결을 여는 방법 (바꿔 끼울 수 있다) */
    private val openConnection: (URI) -> HttpURLConnection? = { it.toURL().openConnection() as? HttpURLConnection },
) {

    /** 서버 주문 한 묶음 */
    data class ServerOrder(
        val orderID: String,
        val orderSeq: Int,
        val customerID: String,
        val customerName: String,
        /** YYYYMMDD */
        val orderDateStr: String,
        val invoiceNo: String,
        val invoiceSeq: Int,
        val qty: BigDecimal,
        val amount: BigDecimal,
        /** JSON Status */
        val status: Int,
    ) {
        /**
         * A missing Seq is read as 0, so such an order counts as not invoiced.
         */
        val isInvoiced: Boolean get() = invoiceSeq > 0

        // 숫자 필드는 sameNumber / numberHash 로 비교한다.
        override fun equals(other: Any?): Boolean =
            other is ServerOrder &&
                orderID == other.orderID &&
                orderSeq == other.orderSeq &&
                customerID == other.customerID &&
                customerName == other.customerName &&
                orderDateStr == other.orderDateStr &&
                invoiceNo == other.invoiceNo &&
                invoiceSeq == other.invoiceSeq &&
                status == other.status &&
                sameNumber(qty, other.qty) &&
                sameNumber(amount, other.amount)

        /**
         * This must stay consistent with equals. Any field added to one must be added to the
         * other, and numeric fields must go through numberHash to match sameNumber.
         */
        override fun hashCode(): Int {
            var result = orderID.hashCode()
            result = 31 * result + orderSeq
            result = 31 * result + customerID.hashCode()
            result = 31 * result + customerName.hashCode()
            result = 31 * result + orderDateStr.hashCode()
            result = 31 * result + invoiceNo.hashCode()
            result = 31 * result + invoiceSeq
            result = 31 * result + status
            result = 31 * result + numberHash(qty)
            result = 31 * result + numberHash(amount)
            return result
        }
    }

    /** 서버 주문/송장 상세 한 줄 */
    data class ServerLine(
        val itemSeq: Int,
        val itemID: String,
        val itemName: String,
        val qty: BigDecimal,
        val price: BigDecimal,
        val amount: BigDecimal,
    ) {
        /**
         * Numeric fields use sameNumber, so this replaces the generated equals. It must stay
         * paired with hashCode below.
         */
        override fun equals(other: Any?): Boolean =
            other is ServerLine &&
                itemSeq == other.itemSeq &&
                itemID == other.itemID &&
                itemName == other.itemName &&
                sameNumber(qty, other.qty) &&
                sameNumber(price, other.price) &&
                sameNumber(amount, other.amount)

        /**
         * Covers exactly the fields equals compares, with numberHash for each BigDecimal.
         */
        override fun hashCode(): Int {
            var result = itemSeq
            result = 31 * result + itemID.hashCode()
            result = 31 * result + itemName.hashCode()
            result = 31 * result + numberHash(qty)
            result = 31 * result + numberHash(price)
            result = 31 * result + numberHash(amount)
            return result
        }
    }

    /** 서버 송장 한 묶음 */
    data class ServerInvoice(
        val invoiceSeq: Int,
        val invoiceNo: String,
        val orderID: String,
        val amount: BigDecimal,
        val termsName: String,
        val invoiceDateStr: String,
    ) {
        /**
         * Compares amount with sameNumber. Every other field uses plain equality.
         */
        override fun equals(other: Any?): Boolean =
            other is ServerInvoice &&
                invoiceSeq == other.invoiceSeq &&
                invoiceNo == other.invoiceNo &&
                orderID == other.orderID &&
                termsName == other.termsName &&
                invoiceDateStr == other.invoiceDateStr &&
                sameNumber(amount, other.amount)

        /**
         * Must hash the same fields that equals compares, and amount must go through numberHash.
         */
        override fun hashCode(): Int {
            var result = invoiceSeq
            result = 31 * result + invoiceNo.hashCode()
            result = 31 * result + orderID.hashCode()
            result = 31 * result + termsName.hashCode()
            result = 31 * result + invoiceDateStr.hashCode()
            result = 31 * result + numberHash(amount)
            return result
        }
    }

    /** 서버 이력 */
    suspend fun fetch(period: String?): List<ServerOrder> {
        // A null period is sent as JSON null under SDateStr, not as an empty string.
        val response = post(
            path = "getCustomerOrderInvoiceList",
            body = jsonObject(
                "SDateStr" to period,
                "CompanySeq" to companySeq,
                "Seq" to customerSeq,
                "SalesmanSeq" to salesmanSeq,
            ),
        )
        // The key is trimmed and upper-cased, and each row's CustomerID is normalised the same
        // way, so the match ignores case and surrounding spaces.
        val key = customerID.trim().uppercase()
        return JSONRows.rows(response)
            // 다른 매장이 섞여 오면 목록에 그냥 내놓는 대신 여기서 걸러낸다.
            .filter { row ->
                val id = (row["CustomerID"]?.stringValue ?: "").trim().uppercase()
                // A row is kept if no filter key is set, if the row has no CustomerID, or if the
                // IDs match. With key "AB12", the row IDs " ab12" and "" are kept and "CD34" is
                // dropped.
                key.isEmpty() || id.isEmpty() || id == key
            }
            // OrderID 없는 행은 건너뛴다.
            .mapNotNull { row ->
                val orderID = row["OrderID"]?.stringValue?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // The invoice sequence comes from the row's Seq field. Quantity prefers InvoiceQty
                // and falls back to Qty, so InvoiceQty "0" with Qty "5" gives 5.
                ServerOrder(
                    orderID = orderID,
                    orderSeq = row["OrderSeq"]?.intValue ?: 0,
                    customerID = row["CustomerID"]?.stringValue ?: "",
                    customerName = row["CustomerName"]?.stringValue ?: "",
                    orderDateStr = orderDate(row),
                    invoiceNo = row["InvoiceNo"]?.stringValue ?: "",
                    invoiceSeq = row["Seq"]?.intValue ?: 0,
                    qty = row.firstNonZero("InvoiceQty", "Qty"),
                    amount = row.firstNonZero("InvoiceTotalAmount", "TotalAmount", "Amount"),
                    status = row["Status"]?.intValue ?: 0,
                )
            }
    }

    /** 기간으로 실제 송장을 조회. */
    suspend fun invoices(period: String?): List<ServerInvoice> {
        // Sends the same request body as fetch but to the invoice-list path.
        val response = post(
            path = "getCustomerInvoiceList",
            body = jsonObject(
                "SDateStr" to period,
                "CompanySeq" to companySeq,
                "Seq" to customerSeq,
                "SalesmanSeq" to salesmanSeq,
            ),
        )
        // Unlike fetch, no customer filtering is done here, so every returned row is a candidate.
        return JSONRows.rows(response).mapNotNull { row ->
            val seq = row["Seq"]?.intValue ?: 0
            // Rows with a missing, zero or negative Seq are dropped, which matches the invoiceSeq
            // > 0 rule in isInvoiced.
            if (seq <= 0) return@mapNotNull null
            // orderDate tries OrderDateStr before InvoiceDateStr, so a row carrying both gets the
            // order date.
            ServerInvoice(
                invoiceSeq = seq,
                invoiceNo = row["InvoiceNo"]?.stringValue ?: "",
                orderID = row["OrderID"]?.stringValue ?: "",
                amount = row.firstNonZero("TotalAmount", "Amount"),
                termsName = row["TermsName"]?.stringValue ?: "",
                invoiceDateStr = orderDate(row),
            )
        }
    }

    /** 주문상세 품목 상세를 조회. */
    suspend fun detail(orderSeq: Int, type: Int = 1): List<ServerLine> {
        // The same orderSeq is sent under both InvoiceSeq and Seq, and type defaults to 1.
        val response = post(
            path = "getCustomerOrderInvoiceDetailList",
            body = jsonObject(
                "Type" to type,
                "CompanySeq" to companySeq,
                "InvoiceSeq" to orderSeq,
                "Seq" to orderSeq,
                "SalesmanSeq" to salesmanSeq,
            ),
        )
        // Every row becomes a line, with no filtering and no skipping.
        return JSONRows.rows(response).map(::serverLine)
    }

    /** 송장 품목 상세를 조회. */
    suspend fun invoiceDetail(invoiceSeq: Int): List<ServerLine> {
        // The invoice sequence is sent under both Seq and InvoiceSeq.
        val response = post(
            path = "getInvoiceDetail",
            body = jsonObject(
                "CompanySeq" to companySeq,
                "Seq" to invoiceSeq,
                "InvoiceSeq" to invoiceSeq,
                "SalesmanSeq" to salesmanSeq,
            ),
        )
        return JSONRows.rows(response).map(::serverLine)
    }

    // Missing fields become 0 or "". Numbers are read from their string form through decimalOf.
    private fun serverLine(row: Map<String, SQLValue>): ServerLine =
        ServerLine(
            itemSeq = row["ItemSeq"]?.intValue ?: 0,
            itemID = row["ID"]?.stringValue ?: "",
            itemName = row["ItemName"]?.stringValue ?: "",
            qty = decimalOf(row["Qty"]?.stringValue),
            price = decimalOf(row["Price"]?.stringValue),
            amount = decimalOf(row["Amount"]?.stringValue),
        )

    /** 주어진 키 순서대로 첫 번째 ‘0 아닌 값’을 잡는다. */
    private fun Map<String, SQLValue>.firstNonZero(vararg keys: String): BigDecimal {
        // Keys are tried in the order given, so callers list the preferred field first.
        for (key in keys) {
            // A key that is absent or has no string value is skipped.
            val value = this[key]?.stringValue ?: continue
            val parsed = decimalOf(value)
            // A zero value falls through to the next key. With TotalAmount "0" and Amount "12.50",
            // the result is 12.50.
            if (parsed.signum() != 0) return parsed
        }
        // If every key is missing or zero, the result is zero.
        return BigDecimal.ZERO
    }

    // ── 전송 ──────────────────────────────────────────────────────────

    private suspend fun post(path: String, body: ByteArray): ByteArray =
        withContext(Dispatchers.IO) {
            val endpoint = endpoint(baseURL, path)
            // A null from the injected opener becomes an IOException that names the endpoint.
            val connection = (openConnection(endpoint) ?: throw IOException("HTTP 연결을 만들 수 없습니다: $endpoint"))
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = requestTimeoutMillis
                connection.readTimeout = requestTimeoutMillis
                connection.useCaches = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Streaming mode must be set before the output stream is opened, and the body size
                // is already known from the byte array.
                connection.setFixedLengthStreamingMode(body.size)
                // use closes the output stream, which finishes sending the body before the status
                // is read.
                connection.outputStream.use { it.write(body) }

                // Reading responseCode waits for the server's status line.
                val status = connection.responseCode
                // 정상이 아닌 응답은 본문을 읽지 않고 곧장 알린다.
                if (status !in 200..299) throw BadServerResponse(status)

                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                connection.inputStream.use { input ->
                    while (true) {
                        // Checked before each read, so cancelling the caller stops the download
                        // between 16 KB chunks by throwing, and finally still disconnects.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                    }
                }
                // The whole body is buffered in memory and returned for JSONRows to parse.
                out.toByteArray()
            } finally {
                // Runs on success, on a non-2xx status and on cancellation alike.
                connection.disconnect()
            }
        }

    // Callers can read status to tell HTTP failures apart from other IOExceptions.
    class BadServerResponse(val status: Int) : IOException("서버 응답이 올바르지 않습니다 (HTTP $status)")

    companion object {

        /**
         * The order matters: the first key that yields a usable date wins.
         */
        private val DATE_KEYS = listOf("OrderDateStr", "InvoiceDateStr", "OrderDate", "InvoiceDate", "WDate")

        /** 주문일자를 YYYYMMDD 로 — `.NET` 날짜 표기와 날짜 한 덩어리를 모두 받는다. */
        internal fun orderDate(row: Map<String, SQLValue>): String {
            for (key in DATE_KEYS) {
                val raw = row[key]?.stringValue
                if (raw.isNullOrEmpty()) continue
                // If wcfDateToYMD returns null, the raw string is checked as it is.
                val token = (LocalStore.wcfDateToYMD(raw) ?: raw)
                // Only an 8-character token is accepted. 19000101 is treated like an empty value
                // and the next key is tried.
                if (token.length == 8 && token != "19000101") return token
            }
            // The result is empty when no key gives an accepted date.
            return ""
        }

        /** 엔드포인트 주소를 조합한다 (<기본 주소>/<이름>). */
        private fun endpoint(base: URI, name: String): URI =
            URI(base.toString().trimEnd('/') + "/" + name)

        /** 숫자는 숫자 그대로, 나머지는 문자열로 JSON 객체를 손으로 쓴다. */
        private fun jsonObject(vararg fields: Pair<String, Any?>): ByteArray {
            // Only Int and Long are written as bare numbers, and null as JSON null. Every other
            // value, including other number types, goes out as a quoted string.
            val body = fields.joinToString(",") { (key, value) ->
                val k = "\"${jsonEscape(key)}\""
                // For example, ("SDateStr" to null, "CompanySeq" to 3) gives
                // {"SDateStr":null,"CompanySeq":3}.
                val v = when (value) {
                    null -> "null"
                    is Int, is Long -> value.toString()
                    else -> "\"${jsonEscape(value.toString())}\""
                }
                "$k:$v"
            }
            // Fields keep their argument order, and the output is encoded as UTF-8 to match the
            // JSON content type.
            return "{$body}".toByteArray(Charsets.UTF_8)
        }

        private fun jsonEscape(s: String): String = buildString {
            for (ch in s) {
                when (ch) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    else -> if (ch.code < 0x20) append("\\u%04x".format(Locale.US, ch.code)) else append(ch)
                }
            }
        }
    }
}
