// Stand-in for the three outside servers the app talks to, as one small local HTTP server on loopback:
//  - the company directory API   (GET  <base>/dir/company.ashx?code=...)      -> directoryURL
//  - the company ("OrderPad") API (POST/GET <base>/api/<operation>)         -> apiURL, returned as apiBaseUrl
//  - the file host: item and banner images, catalog PDFs, the statement PDF (<base>/Upload/..., named by the
//    synced Code row GCode 998 as "<base>/Upload")
// Data comes from stubs/seed.json and lives in memory: placed orders, payment intents and check uploads are kept
// until the server stops. It is not a payment service: a payment intent it creates stays unpaid.
// Run: StubServer.main(arrayOf("<port, 0 = any free>", "[seed file]")), or StubServer.start(0) in tests.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds its whole state from the seed text: "{base}" becomes this server's address and each
 * quoted "@+N" or "@-N" becomes today shifted by N days as yyyyMMdd, so seeded dates stay relative
 * to the run day (with a today of 1 March, "@-40" gives the date 40 days before it). The sync,
 * login, order and payment operations answer only for the first seeded company with status 2.
 * Seeded paid invoices become paid payment rows, and each catalog gets a generated PDF, before the
 * server starts. Requests are then handled one at a time under a lock on this object, and any
 * exception becomes a 500 reply carrying its text.
 */
class StubServer private constructor(private val http: HttpServer, seedText: String) {
    val base: String = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"
    val directoryURL: String get() = "$base/dir/"
    val apiURL: String get() = "$base/api/"

    private val seed = JSONObject(expand(seedText))
    private val tables = seed.getJSONObject("tables")
    private val orders = seed.getJSONArray("orders").objects().toMutableList()
    private val payments = ArrayList<JSONObject>()
    private val intents = HashMap<String, JSONObject>()
    /** Uploaded check images by file name. */
    val checkImages = LinkedHashMap<String, ByteArray>()
    private val catalogFiles = HashMap<String, ByteArray>()
    private val companySeq = seed.getJSONArray("companies").objects().first { it.getInt("status") == 2 }.getInt("seq")

    init {
        for (inv in orders.mapNotNull { it.optJSONObject("invoice") }.filter { it.optBoolean("paid") }) {
            val order = orders.first { it.optJSONObject("invoice") === inv }
            payments += JSONObject().put("seq", payments.size + 1).put("invoiceSeq", inv.getInt("Seq"))
                .put("invoiceNo", inv.getString("InvoiceNo")).put("status", "paid")
                .put("amount", cents(total(order))).put("method", "ach")
        }
        for (c in rows("Catalog")) {
            val pdf = pdf(c.getString("CatalogName"), listOf(c.optString("Description"), "Version ${c.optString("Version")}", "") +
                rows("Item").filter { it.optInt("IsActive") == 1 }.map { "${it.getString("ID")}  ${it.getString("ItemName")}  \$${price(it)}" })
            catalogFiles[c.getString("FileURL")] = pdf
            c.put("FileSize", pdf.size).put("PageCount", 1)
        }
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun expand(text: String): String {
        val today = LocalDate.now()
        return Regex("\"@([+-]\\d+)\"").replace(text.replace("{base}", base)) {
            "\"" + today.plusDays(it.groupValues[1].toLong()).format(DateTimeFormatter.BASIC_ISO_DATE) + "\""
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.replace(Regex("/+"), "/")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=').lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes()
            when {
                path == "/dir/company.ashx" -> directory(ex, query["code"].orEmpty().trim().uppercase())
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"), body)
                path.startsWith("/Upload/Item/") -> itemImage(ex, path.removePrefix("/Upload/Item/").split('/'))
                path == "/B2BBannerImg.ashx" -> {
                    val banner = rows("Banner").firstOrNull { it.getInt("Seq").toString() == query["seq"] }
                    if (banner == null) send(ex, 404, "no such banner")
                    else send(ex, 200, image(banner.getInt("Seq") + 50, if (query["m"] != null) 720 else 1200, 400, "png"), "image/png")
                }
                path.startsWith("/Upload/Catalog/") -> catalogFiles[path]?.let { send(ex, 200, it, "application/pdf") }
                    ?: send(ex, 404, "no such catalog")
                path == "/reports/sales/statement.aspx" -> statement(ex, query["seq"]?.toIntOrNull() ?: 0)
                else -> send(ex, 404, "not found")
            }
        } catch (e: Exception) {
            send(ex, 500, e.toString())
        }
    }

    // ── directory ──
    private fun directory(ex: HttpExchange, code: String) {
        if (code.isEmpty()) return send(ex, 400, JSONObject().put("error", "empty_code"))
        val c = seed.getJSONArray("companies").objects().firstOrNull { it.getString("code") == code }
            ?: return send(ex, 404, JSONObject().put("error", "unknown_company"))
        send(ex, 200, JSONObject().put("company", JSONObject().put("companyCode", code).put("companyName", c.getString("name"))
            .put("apiBaseUrl", apiURL).put("status", c.getInt("status")).put("statusLabel", c.getString("statusLabel"))
            .put("siteHost", base)))
    }

    // ── company API ──
    private fun api(ex: HttpExchange, op: String, raw: ByteArray) {
        val req = if (raw.isEmpty() || op == "UploadCheckImage") JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
        val table = syncOps[op]
        when {
            table == "PriceCode" -> {
                val size = req.optInt("PageSize", 2000).coerceAtLeast(1)
                val all = rows(table)
                val from = (req.optInt("Page", 1).coerceAtLeast(1) - 1) * size
                send(ex, 200, JSONObject().put("Items", JSONArray(all.drop(from).take(size)))
                    .put("HasMore", if (from + size < all.size) 1 else 0))
            }
            table == "Company" -> send(ex, 200, JSONArray(rows(table).filter { it.getInt("Seq") == req.optInt("Seq") }))
            table != null -> send(ex, 200, JSONArray(if (req.optInt("CompanySeq") == companySeq) rows(table) else emptyList()))
            op == "getB2BCustomerLogin" -> {
                val login = seed.getJSONArray("logins").objects()
                    .firstOrNull { it.getString("id").equals(req.optString("ID").trim(), true) && it.getString("password") == req.optString("Password") }
                val customer = login?.let { customer(it.getInt("customerSeq")) }
                if (customer == null || req.optInt("CompanySeq") != companySeq) send(ex, 200, JSONObject().put("Result", "FAIL").put("Message", "Wrong ID or password"))
                else send(ex, 200, JSONObject().put("Result", "OK").put("CustomerSeq", customer.getInt("Seq")).put("CompanySeq", companySeq)
                    .put("CustomerName", customer.getString("CustomerName")).put("IsActive", 1))
            }
            op == "insOrder" -> send(ex, 200, placeOrder(req))
            op == "getCustomerOrderInvoiceList" -> send(ex, 200, JSONArray(history(req).map { historyRow(it) }))
            op == "getCustomerInvoiceList" -> send(ex, 200, JSONArray(history(req).filter { it.has("invoice") }.map { historyRow(it) }))
            op == "getCustomerOrderInvoiceDetailList" -> send(ex, 200, lines(orders.firstOrNull { it.getInt("OrderSeq") == req.optInt("Seq") }))
            op == "getInvoiceDetail" -> send(ex, 200, lines(orders.firstOrNull { it.optJSONObject("invoice")?.getInt("Seq") == req.optInt("Seq") }))
            op == "paymentmethods.ashx" -> send(ex, 200, JSONObject().put("ok", true).put("methods", seed.getJSONObject("paymentMethods"))
                .put("mode", "test").put("currency", "usd"))
            op == "createInvoicePaymentIntent" -> paymentIntent(ex, req)
            op == "listPayments" -> send(ex, 200, JSONObject().put("payments",
                JSONArray(payments.filter { p -> customerOfInvoice(p.getInt("invoiceSeq")) == req.optInt("customerSeq") })))
            op == "UploadCheckImage" -> checkUpload(ex, raw)
            else -> send(ex, 404, "unknown operation $op")
        }
    }

    private fun placeOrder(o: JSONObject): JSONObject {
        fun refuse(why: String) = JSONObject().put("Error", 1).put("Result", 0).put("Message", why)
        orders.firstOrNull { it.optString("ClientId").isNotEmpty() && it.optString("ClientId") == o.optString("ClientId") }
            ?.let { return JSONObject().put("Error", 0).put("Result", it.getInt("OrderSeq")).put("Message", it.getString("OrderID")) }
        if (o.optInt("CompanySeq") != companySeq) return refuse("Unknown company")
        val customer = customer(o.optInt("CustomerSeq")) ?: return refuse("Unknown customer")
        if (rows("Address").none { it.getInt("Seq") == o.optInt("DeliveryAddrSeq") && it.getInt("CustomerSeq") == customer.getInt("Seq") })
            return refuse("Ship-to address does not belong to the customer")
        if (rows("Terms").none { it.getInt("Seq") == o.optInt("Terms") }) return refuse("Unknown terms")
        if (rows("Trans").none { it.getInt("Seq") == o.optInt("ShipMethod") }) return refuse("Unknown ship method")
        val details = o.optJSONArray("orderDetailList")?.objects().orEmpty()
        if (details.isEmpty()) return refuse("The order has no lines")
        val lines = JSONArray()
        for (d in details) {
            val item = rows("Item").firstOrNull { it.getInt("Seq") == d.optInt("ItemSeq") && it.optInt("IsActive") == 1 }
                ?: return refuse("Item ${d.optInt("ItemSeq")} is not available")
            val qty = money(d.opt("Qty"))
            if (qty.signum() <= 0) return refuse("Quantity of ${item.getString("ID")} must be positive")
            lines.put(JSONObject().put("ItemSeq", item.getInt("Seq")).put("Qty", qty).put("Price", money(d.opt("Price"))))
        }
        val seq = (orders.maxOfOrNull { it.getInt("OrderSeq") } ?: 9000) + 1
        val id = o.optString("OrderID").ifBlank { "S$seq" }
        orders += JSONObject().put("OrderSeq", seq).put("OrderID", id).put("CustomerSeq", customer.getInt("Seq"))
            .put("OrderDateStr", o.optString("OrderDateStr")).put("Status", 1).put("ClientId", o.optString("ClientId"))
            .put("PONo", o.optString("PONo")).put("Memo", o.optString("Memo")).put("lines", lines)
        return JSONObject().put("Error", 0).put("Result", seq).put("Message", id)
    }

    private fun history(req: JSONObject): List<JSONObject> {
        val period = req.optString("SDateStr").takeIf { it != "null" }.orEmpty()
        return orders.filter { it.getInt("CustomerSeq") == req.optInt("Seq") }
            .filter { period.isEmpty() || (if (period.length == 4) it.getString("OrderDateStr").startsWith(period) else it.getString("OrderDateStr") >= period) }
            .sortedByDescending { it.getString("OrderDateStr") }
    }

    private fun historyRow(o: JSONObject): JSONObject {
        val c = customer(o.getInt("CustomerSeq"))!!
        val inv = o.optJSONObject("invoice")
        val qty = o.getJSONArray("lines").objects().sumOf { money(it.get("Qty")) }
        return JSONObject().put("OrderID", o.getString("OrderID")).put("OrderSeq", o.getInt("OrderSeq"))
            .put("CustomerID", c.getString("CustomerID")).put("CustomerName", c.getString("CustomerName"))
            .put("OrderDateStr", o.getString("OrderDateStr")).put("Status", o.getInt("Status"))
            .put("Seq", inv?.getInt("Seq") ?: 0).put("InvoiceNo", inv?.getString("InvoiceNo") ?: "")
            .put("InvoiceDateStr", inv?.getString("InvoiceDateStr") ?: "").put("TermsName", inv?.getString("TermsName") ?: "")
            .put("Qty", qty.toPlainString()).put("TotalAmount", total(o).toPlainString())
    }

    private fun lines(o: JSONObject?) = JSONArray(o?.getJSONArray("lines")?.objects().orEmpty().map { l ->
        val item = rows("Item").first { it.getInt("Seq") == l.getInt("ItemSeq") }
        JSONObject().put("ItemSeq", l.getInt("ItemSeq")).put("ID", item.getString("ID")).put("ItemName", item.getString("ItemName"))
            .put("Qty", money(l.get("Qty")).toPlainString()).put("Price", money(l.get("Price")).toPlainString())
            .put("Amount", (money(l.get("Qty")) * money(l.get("Price"))).setScale(2, RoundingMode.HALF_UP).toPlainString())
    })

    private fun paymentIntent(ex: HttpExchange, req: JSONObject) {
        val order = orders.firstOrNull { it.optJSONObject("invoice")?.getInt("Seq") == req.optInt("invoiceSeq") && it.getInt("CustomerSeq") == req.optInt("customerSeq") }
        if (order == null || req.optInt("companySeq") != companySeq) return send(ex, 404, JSONObject().put("ok", false).put("error", "invoice_not_found"))
        val inv = order.getJSONObject("invoice")
        val due = cents(total(order)) - payments.filter { it.getInt("invoiceSeq") == inv.getInt("Seq") && it.getString("status") == "paid" }.sumOf { it.getInt("amount") }
        if (due <= 0) return send(ex, 200, JSONObject().put("ok", false).put("error", "nothing_due"))
        val intent = intents.getOrPut(req.optString("idempotencyKey").ifEmpty { UUID.randomUUID().toString() }) {
            val id = "pi_local_${intents.size + 1}"
            payments += JSONObject().put("seq", payments.size + 1).put("invoiceSeq", inv.getInt("Seq")).put("invoiceNo", inv.getString("InvoiceNo"))
                .put("status", "requires_payment_method").put("amount", due).put("method", req.optString("method", "card"))
            JSONObject().put("ok", true).put("paymentIntentId", id).put("clientSecret", "${id}_secret_${UUID.randomUUID().toString().take(8)}")
                .put("publishableKey", "pk_test_local_stub").put("amount", due).put("currency", "usd")
                .put("invoiceNo", inv.getString("InvoiceNo")).put("mode", "test")
        }
        send(ex, 200, intent)
    }

    private fun checkUpload(ex: HttpExchange, raw: ByteArray) {
        val text = String(raw, Charsets.ISO_8859_1)
        val name = Regex("filename=\"([^\"]+)\"").find(text)?.groupValues?.get(1) ?: return send(ex, 200, "FAIL_PARSER_ERROR")
        val start = text.indexOf("\r\n\r\n") + 4
        val boundary = text.substringBefore("\r\n")
        val end = text.indexOf("\r\n$boundary", start)
        val bytes = if (start < 4 || end < 0) ByteArray(0) else raw.copyOfRange(start, end)
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return send(ex, 200, "FAIL_PARSER_ERROR")
        val invoiceSeq = name.split('_').getOrNull(1)?.toIntOrNull()
        if (orders.none { it.optJSONObject("invoice")?.getInt("Seq") == invoiceSeq }) return send(ex, 200, "FAIL_INVOICE_NOT_FOUND")
        checkImages[name] = bytes
        send(ex, 200, "SUCCESS:/Upload/Check/$name")
    }

    // ── file host ──
    private fun itemImage(ex: HttpExchange, parts: List<String>) {
        val item = rows("Item").firstOrNull { parts.size == 3 && parts[0] == "$companySeq" && it.getInt("Seq").toString() == parts[1] }
        if (item == null) return send(ex, 404, "no such item image")
        val size = if (parts[2].startsWith("_")) 160 else 640
        send(ex, 200, image(item.getInt("Seq"), size, size, "jpg"), "image/jpeg")
    }

    private fun statement(ex: HttpExchange, customerSeq: Int) {
        val c = customer(customerSeq) ?: return send(ex, 404, "no such customer")
        val invoices = orders.filter { it.getInt("CustomerSeq") == customerSeq && it.has("invoice") }.map { o ->
            val inv = o.getJSONObject("invoice")
            val paid = payments.any { it.getInt("invoiceSeq") == inv.getInt("Seq") && it.getString("status") == "paid" }
            "${inv.getString("InvoiceDateStr")}  ${inv.getString("InvoiceNo")}  order ${o.getString("OrderID")}  \$${total(o)}  ${if (paid) "paid" else "due"}"
        }
        send(ex, 200, pdf("Statement - ${c.getString("CustomerName")} (${c.getString("CustomerID")})", invoices), "application/pdf")
    }

    // ── helpers ──
    private fun rows(table: String) = tables.optJSONArray(table)?.objects().orEmpty()
    private fun customer(seq: Int) = rows("Customer").firstOrNull { it.getInt("Seq") == seq }
    private fun customerOfInvoice(seq: Int) = orders.firstOrNull { it.optJSONObject("invoice")?.getInt("Seq") == seq }?.getInt("CustomerSeq")
    private fun total(o: JSONObject) = o.getJSONArray("lines").objects()
        .sumOf { money(it.get("Qty")) * money(it.get("Price")) }.setScale(2, RoundingMode.HALF_UP)
    private fun cents(amount: BigDecimal) = amount.movePointRight(2).toInt()
    private fun price(item: JSONObject) = rows("PriceCode")
        .filter { it.getString("Code") == item.getString("PriceCode") && it.optString("EDateStr").let { e -> e.isEmpty() || e >= today() } }
        .maxByOrNull { it.optString("SDateStr") }?.getString("P1") ?: "-"
    private fun today() = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
    private fun money(v: Any?) = v.toString().replace(Regex("[^0-9.-]"), "").toBigDecimalOrNull() ?: BigDecimal.ZERO

    private fun send(ex: HttpExchange, status: Int, body: Any) = when (body) {
        is ByteArray -> send(ex, status, body, "application/octet-stream")
        is String -> send(ex, status, body.toByteArray(), "text/plain; charset=utf-8")
        else -> send(ex, status, body.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Sync operation (SyncDomain.legacyOperation) -> seed table. */
        private val syncOps = mapOf(
            "itemSync" to "Item", "itemQtySync" to "ItemQty", "itemBarcodeSync" to "ItemBarcode",
            "priceCodeSyncPaged" to "PriceCode", "customerSync" to "Customer", "customerShipSync" to "CustomerShip",
            "addrSync" to "Address", "codeSync" to "Code", "TierPriceSync" to "TierPrice", "memberSync" to "Member",
            "termsSync" to "Terms", "transSync" to "Trans", "companySync" to "Company", "ItemCategorySync" to "ItemCategory",
            "getCatalogSyncList" to "Catalog", "getB2BBannerSync" to "Banner", "FreeEventSync" to "FreeEvent",
            "FreeEventItemSync" to "FreeEventItem", "FreeEventFreeItemSync" to "FreeEventFreeItem",
        )

        /** Starts a server on loopback; port 0 takes any free port. */
        fun start(port: Int = 0, seed: File = File("stubs/seed.json")): StubServer =
            StubServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), seed.readText())

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("java.awt.headless", "true")
            val s = start(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "stubs/seed.json"))
            println("Stub server at ${s.base}  directory ${s.directoryURL}  api ${s.apiURL}")
        }

        private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

        /** A plain generated picture: a solid background and one shape, coloured from [seed]. */
        fun image(seed: Int, w: Int, h: Int, format: String): ByteArray {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            val hue = (seed * 0.618034f) % 1f
            g.color = Color.getHSBColor(hue, 0.3f, 0.95f); g.fillRect(0, 0, w, h)
            g.color = Color.getHSBColor(hue, 0.7f, 0.55f); g.fillOval(w / 4, h / 4, w / 2, h / 2)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
        }

        /** A small valid PDF (Helvetica text, 46 lines a page). */
        fun pdf(title: String, lines: List<String>): ByteArray {
            val pages = (listOf(title, "") + lines).chunked(46)
            val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
            pages.forEachIndexed { i, page ->
                val text = page.joinToString(" ") { "(" + it.map { ch -> if (ch.code > 255) '?' else ch }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*" }
                val stream = "BT /F1 11 Tf 15 TL 50 760 Td $text ET"
                objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + i * 2} 0 R >>"
                objs += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
            }
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objs.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
            val xref = out.length
            out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
            out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}
