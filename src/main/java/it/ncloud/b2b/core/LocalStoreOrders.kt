/*
 * Persists orders, their detail lines and a delivery outbox in SQL tables through db.run and
 * db.query. createOrder inserts the order row, saveOrderLines replaces its lines, and enqueue adds
 * an outbox job and marks the order QUEUED in one transaction. A sender can read dueOutboxItems,
 * then delete a job with removeOutbox or postpone it with scheduleRetry. Company codes are
 * uppercased both when written and when filtered, so lookups ignore case. Every timestamp is a
 * fixed-width UTC string from isoTimestamp, so comparing two of them as text matches comparing
 * their times.
 */
package it.ncloud.b2b.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Insert a new local order and return its Seq. */
fun LocalStore.createOrder(clientOrderUID: String,
                           companyCode: String,
                           orderDateStr: String,
                           status: OrderStatus = OrderStatus.DRAFT,
                           subtotal: String = "0",
                           tax: String = "0",
                           total: String = "0",
                           lineCount: Int = 0): Int {
    // One value feeds both CreatedAt and UpdatedAt, so a new row starts with equal stamps.
    val now = isoTimestamp()
    return db.transaction {
        // Money values are stored as text, each defaulting to "0".
        db.run("""
            INSERT INTO LocalOrder
                (CompanyCode, ClientOrderUID, Status, OrderDateStr, Subtotal, Tax,
                 TotAmount, LineCount, CreatedAt, UpdatedAt)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);""".trimIndent(),
            listOf(sqlText(companyCode.uppercase()), sqlText(clientOrderUID), sqlInt(status.rawValue),
                sqlText(orderDateStr), sqlText(subtotal), sqlText(tax), sqlText(total), sqlInt(lineCount),
                sqlText(now), sqlText(now)))
        // last_insert_rowid gives the Seq of the row inserted just above; if the query yields no
        // row, 0 is returned.
        db.query("SELECT last_insert_rowid() AS id;").firstOrNull()?.get("id")?.intValue ?: 0
    }
}

/**
 * Null when no row has this Seq or when OrderStatus.of does not map the stored raw value.
 */
fun LocalStore.orderStatus(orderSeq: Int): OrderStatus? =
    db.query("SELECT Status FROM LocalOrder WHERE Seq = ?;", listOf(sqlInt(orderSeq)))
        .firstOrNull()?.get("Status")?.intValue?.let(OrderStatus::of)

/** Move an order to a new status, optionally with the server-assigned order id/number. */
fun LocalStore.setOrderStatus(orderSeq: Int,
                              status: OrderStatus,
                              orderID: String? = null,
                              serverOrderSeq: Int? = null) {
    // COALESCE keeps the stored OrderID and ServerOrderSeq when null is passed, so a plain status
    // change does not clear them; the raw status is bound twice, once for Status and once for the
    // CASE test.
    val now = isoTimestamp()
    // SentAt is only stamped when the new status has raw value 5.
    db.run("""
        UPDATE LocalOrder
           SET Status = ?,
               OrderID = COALESCE(?, OrderID),
               ServerOrderSeq = COALESCE(?, ServerOrderSeq),
               SentAt = CASE WHEN ? = 5 THEN ? ELSE SentAt END,
               UpdatedAt = ?
         WHERE Seq = ?;""".trimIndent(),
        listOf(sqlInt(status.rawValue), orderID?.let(::sqlText) ?: SQLValue.Null,
            serverOrderSeq?.let(::sqlInt) ?: SQLValue.Null,
            sqlInt(status.rawValue), sqlText(now), sqlText(now), sqlInt(orderSeq)))
}

/** Fetch one order row as a column map. */
fun LocalStore.order(orderSeq: Int): Map<String, SQLValue>? =
    db.query("SELECT * FROM LocalOrder WHERE Seq = ?;", listOf(sqlInt(orderSeq))).firstOrNull()

/** Queue an order for delivery, flipping its status to `queued`. Returns the outbox Seq. */
fun LocalStore.enqueue(orderSeq: Int, payloadJSON: String): Int =
    db.transaction {
        // Attempts starts at 0 and NextAttemptAt as NULL, so dueOutboxItems returns the job at
        // once.
        db.run("INSERT INTO Outbox (OrderSeq, Payload, Attempts, NextAttemptAt, CreatedAt)\n" +
                "VALUES (?, ?, 0, NULL, ?);",
            listOf(sqlInt(orderSeq), sqlText(payloadJSON), sqlText(isoTimestamp())))
        // Runs in the same transaction, so the outbox row and the status change are committed
        // together or not at all.
        setOrderStatus(orderSeq, OrderStatus.QUEUED)
        // In SQLite an UPDATE leaves last_insert_rowid unchanged, so this still returns the outbox
        // Seq rather than anything from setOrderStatus.
        db.query("SELECT last_insert_rowid() AS id;").firstOrNull()?.get("id")?.intValue ?: 0
    }

/** Outbox jobs whose retry is due, joined with their order's client UID. */
fun LocalStore.dueOutboxItems(now: Date, companyCode: String): List<OutboxItem> {
    // NextAttemptAt is compared as text with isoTimestamp(now), which works only because both
    // share one fixed format; ORDER BY Seq returns older jobs first.
    val rows = db.query("""
        SELECT o.Seq, o.OrderSeq, o.Payload, o.Attempts, l.ClientOrderUID
          FROM Outbox o
          JOIN LocalOrder l ON l.Seq = o.OrderSeq
         WHERE (o.NextAttemptAt IS NULL OR o.NextAttemptAt <= ?)
           AND l.CompanyCode = ?
         ORDER BY o.Seq;""".trimIndent(),
        listOf(sqlText(isoTimestamp(now)), sqlText(companyCode.uppercase())))
    // A row lacking Seq, OrderSeq, ClientOrderUID or Payload is dropped; a missing Attempts
    // becomes 0.
    return rows.mapNotNull { row ->
        OutboxItem(
            seq = row["Seq"]?.intValue ?: return@mapNotNull null,
            orderSeq = row["OrderSeq"]?.intValue ?: return@mapNotNull null,
            clientOrderUID = row["ClientOrderUID"]?.stringValue ?: return@mapNotNull null,
            payloadJSON = row["Payload"]?.stringValue ?: return@mapNotNull null,
            attempts = row["Attempts"]?.intValue ?: 0)
    }
}

/**
 * Counts every outbox row, whatever its company and whether or not its retry is due.
 */
fun LocalStore.pendingOutboxCount(): Int =
    db.query("SELECT COUNT(*) AS n FROM Outbox;").firstOrNull()?.get("n")?.intValue ?: 0

fun LocalStore.removeOutbox(outboxSeq: Int) {
    db.run("DELETE FROM Outbox WHERE Seq = ?;", listOf(sqlInt(outboxSeq)))
}

/**
 * Each call adds one to Attempts, so Attempts equals the number of reschedules.
 */
fun LocalStore.scheduleRetry(outboxSeq: Int, nextAttemptAt: Date, error: String) {
    // Error text is capped at 500 characters before storing.
    db.run("UPDATE Outbox\n   SET Attempts = Attempts + 1, NextAttemptAt = ?, LastError = ?\n" +
            " WHERE Seq = ?;",
        listOf(sqlText(isoTimestamp(nextAttemptAt)), sqlText(error.take(500)), sqlInt(outboxSeq)))
}

fun LocalStore.outboxRow(outboxSeq: Int): Map<String, SQLValue>? =
    db.query("SELECT * FROM Outbox WHERE Seq = ?;", listOf(sqlInt(outboxSeq))).firstOrNull()

/**
 * A new SimpleDateFormat is built per call because the class is not thread-safe; seconds are kept
 * and milliseconds dropped.
 */
fun isoTimestamp(date: Date = Date()): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    // Formatting in UTC is what makes the literal Z suffix correct.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(date)
}

/** Replace all detail lines of an order; line numbers start at 1. */
fun LocalStore.saveOrderLines(orderSeq: Int, lines: List<OrderLine>) {
    db.transaction {
        // Deleting then inserting inside one transaction makes the swap atomic; an empty list
        // leaves the order with no lines.
        db.run("DELETE FROM LocalOrderDetail WHERE OrderSeq = ?;", listOf(sqlInt(orderSeq)))
        // LineNo is index + 1, so three lines become 1, 2 and 3 whatever their earlier numbers
        // were.
        lines.forEachIndexed { index, line ->
            db.run("""
                INSERT INTO LocalOrderDetail
                    (OrderSeq, LineNo, ItemSeq, Qty, UM, UnitPrice, Amount, FLRemark)
                VALUES (?, ?, ?, ?, 1, ?, ?, ?);""".trimIndent(),
                listOf(sqlInt(orderSeq), sqlInt(index + 1), sqlInt(line.itemSeq),
                    sqlText(line.qty.moneyString), sqlText(line.unitPrice.moneyString),
                    sqlText(line.amount.moneyString), sqlInt(line.flRemark)))
        }
    }
}

/** Most recent orders of a company, newest first. */
fun LocalStore.orders(companyCode: String, limit: Int = 200): List<OrderSummary> {
    // limit is inserted into the SQL text as an Int rather than bound; a NULL PONo is returned as
    // an empty string.
    val sql = """
        SELECT Seq, OrderID, Status, OrderDateStr, IFNULL(PONo,'') AS PONo,
               LineCount, TotAmount, SentAt
          FROM LocalOrder WHERE CompanyCode = ?
         ORDER BY Seq DESC LIMIT $limit;
        """.trimIndent()
    val rows = db.query(sql, listOf(sqlText(companyCode.uppercase())))
    // A missing or unmapped Status falls back to DRAFT, and decimalOf parses the stored text
    // amount.
    return rows.map { row ->
        OrderSummary(
            row["Seq"]?.intValue ?: 0,
            row["OrderID"]?.stringValue,
            OrderStatus.of(row["Status"]?.intValue ?: 0) ?: OrderStatus.DRAFT,
            row["OrderDateStr"]?.stringValue ?: "",
            row["PONo"]?.stringValue ?: "",
            row["LineCount"]?.intValue ?: 0,
            decimalOf(row["TotAmount"]?.stringValue),
            row["SentAt"]?.stringValue)
    }
}

/** Detail lines of an order with item code and name, ordered by line number. */
fun LocalStore.orderLines(orderSeq: Int): List<OrderDetailLine> {
    // The LEFT OUTER JOIN keeps lines whose item is absent from Item; their code and name come
    // back as empty strings.
    val rows = db.query("""
        SELECT d.LineNo, d.ItemSeq, IFNULL(i.ItemID,'') AS ItemID,
               IFNULL(i.ItemName,'') AS ItemName,
               d.Qty, d.UnitPrice, d.Amount, d.FLRemark
          FROM LocalOrderDetail d
          LEFT OUTER JOIN Item i ON i.Seq = d.ItemSeq
         WHERE d.OrderSeq = ? ORDER BY d.LineNo;""".trimIndent(),
        listOf(sqlInt(orderSeq)))
    return rows.map { row ->
        OrderDetailLine(
            row["LineNo"]?.intValue ?: 0,
            row["ItemSeq"]?.intValue ?: 0,
            row["ItemID"]?.stringValue ?: "",
            row["ItemName"]?.stringValue ?: "",
            decimalOf(row["Qty"]?.stringValue),
            decimalOf(row["UnitPrice"]?.stringValue),
            decimalOf(row["Amount"]?.stringValue),
            row["FLRemark"]?.intValue ?: 0)
    }
}
