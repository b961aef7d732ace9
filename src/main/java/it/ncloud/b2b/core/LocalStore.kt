package it.ncloud.b2b.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * 로컬 동기화 저장소. platform 무관 (`Database` 만 인자).
 *
 * 책임:
 *  - 스키마 부트스트랩 (테이블 생성 + 버전 추적 + 버전 불일치 시 자동 재생성)
 *  - 증분 동기화 적용 (`apply`) — 날짜/alias 정규화 + 트랜잭션
 *  - 도메인별 워터마크 영속화 (`lastSyncDate`, `recordSuccess` 등)
 *  - 디바이스 등록 영속화
 *
 * 부트스트랩 / 업그레이드 정책:
 *  - schema.sql 은 항상 실행.
 *  - SchemaVersion 불일치 시 sync 테이블 + SyncState + ItemQtyCache 삭제 후 재생성.
 */
class LocalStore(
    val db: Database,
) {

    data class Registration(
        val companyCode: String,
        val companyName: String,
        val companySeq: Int,
        val customerSeq: Int,
        val loginID: String,
        val apiBaseURL: String,
    )

    /**
     * schema.sql 을 실행. 변경된 schema.sql 은 FNV-1a fingerprint 로 비교.
     * 불일치 → sync 데이터/워터마크 drop 후 재생성.
     */
    fun bootstrap(schemaSQL: String) {
        val expected = schemaFingerprint(schemaSQL)

        var current: Int? = null
        try {
            val rows = db.query("SELECT Version FROM SchemaVersion LIMIT 1;")
            current = rows.firstOrNull()?.get("Version")?.intValue
        } catch (_: Exception) {
            current = null  // SchemaVersion 조회 실패 — 미기록과 동일 취급
        }

        /**
         * A null current means no SchemaVersion table, no row or a failed read. In that case
         * nothing is dropped: existing tables only get new columns and the version is then
         * recorded.
         */
        if (current != null && current != expected) {
            // 버전 불일치 — 캐시/sync 데이터/워터마크만 drop. DeviceRegistration 은 보존.
            dropCacheTables()
        }

        // 기존 테이블에 없는 컬럼 보강.
        addMissingColumns(schemaSQL)
        db.execute(schemaSQL)

        if (current != expected) {
            // The DELETE and INSERT keep exactly one row, which the LIMIT 1 read above depends on.
            tryRun("DELETE FROM SchemaVersion;")
            db.run(
                "INSERT INTO SchemaVersion (Version, AppliedAt) VALUES (?, ?);",
                listOf(sqlInt(expected), sqlText(timestamp())),
            )
        }
    }

    /**
     * DeviceRegistration and SchemaVersion survive a version change.
     */
    private fun dropCacheTables() {
        for (d in SyncDomain.entries) {
            tryExecute("DROP TABLE IF EXISTS ${d.table};")
        }
        tryExecute("DROP TABLE IF EXISTS ItemQtyCache;")
        tryExecute("DROP TABLE IF EXISTS SyncState;")
    }

    /**
     * schema.sql 의 CREATE TABLE 정의를 파싱해서, 라이브 DB 에 없는 컬럼만 ALTER ADD.
     */
    private fun addMissingColumns(schemaSQL: String) {
        val liveTablesRows = db.query("SELECT name FROM sqlite_master WHERE type = 'table';")
        val liveTables = liveTablesRows.mapNotNull { it["name"]?.stringValue }.toSet()

        for (table in parseTables(schemaSQL)) {
            if (table.table !in liveTables) continue  // CREATE 가 새로 만듦 — ALTER 불필요
            val liveColsRows = db.query("PRAGMA table_info(${table.table});")
            val liveCols = liveColsRows.mapNotNull { it["name"]?.stringValue }.toSet()
            for (col in table.columns) {
                if (col.name !in liveCols) {
                    // A rejected ALTER is ignored, and bootstrap continues with the remaining
                    // columns.
                    tryExecute("ALTER TABLE ${table.table} ADD COLUMN ${col.addClause};")
                }
            }
        }
    }

    data class SchemaTable(val table: String, val columns: List<SchemaColumn>)
    data class SchemaColumn(val name: String, val addClause: String)

    // MARK: - Watermark queries

    fun lastSyncDate(domain: SyncDomain): String {
        val rows = db.query(
            "SELECT LastSyncDate FROM SyncState WHERE Domain = ?;",
            listOf(sqlText(domain.rawValue)),
        )
        /**
         * With no SyncState row, the earliest watermark "19000101" is returned, which means a full
         * sync.
         */
        return rows.firstOrNull()?.get("LastSyncDate")?.stringValue ?: "19000101"
    }

    fun recordSuccess(domain: SyncDomain, serverDate: String, rowCount: Int) {
        // A success always resets ConsecutiveFail to 0.
        db.run(
            """INSERT INTO SyncState (Domain, LastSyncDate, LastSuccessAt, LastRowCount, ConsecutiveFail)
VALUES (?, ?, ?, ?, 0)
ON CONFLICT(Domain) DO UPDATE SET
    LastSyncDate    = excluded.LastSyncDate,
    LastSuccessAt   = excluded.LastSuccessAt,
    LastRowCount    = excluded.LastRowCount,
    ConsecutiveFail = 0;""",
            listOf(
                sqlText(domain.rawValue),
                sqlText(serverDate),
                sqlText(timestamp()),
                sqlInt(rowCount),
            ),
        )
    }

    fun recordFailure(domain: SyncDomain) {
        db.run(
            """INSERT INTO SyncState (Domain, LastSyncDate, ConsecutiveFail)
VALUES (?, '19000101', 1)
ON CONFLICT(Domain) DO UPDATE SET
    ConsecutiveFail = SyncState.ConsecutiveFail + 1;""",
            listOf(sqlText(domain.rawValue)),
        )
    }

    fun consecutiveFailures(domain: SyncDomain): Int {
        val rows = db.query(
            "SELECT ConsecutiveFail FROM SyncState WHERE Domain = ?;",
            listOf(sqlText(domain.rawValue)),
        )
        return rows.firstOrNull()?.get("ConsecutiveFail")?.intValue ?: 0
    }

    // MARK: - 적용

    /**
     * 서버 행 list → sync 테이블 적재. Upsert + IsDeleted=1 분기.
     * PK 가 없거나 PK 컬럼이 채워지지 않은 행은 건너뜀.
     */
    fun apply(rows: List<Map<String, SQLValue>>, domain: SyncDomain): Int {
        // An empty batch returns before a transaction is opened.
        if (rows.isEmpty()) return 0

        return db.transaction {
            var applied = 0
            for (row in rows) {
                val normalized = normalize(row, domain)
                val pkValue = normalized[domain.primaryKey] ?: continue
                if (pkValue is SQLValue.Null) continue

                // A delete counts as applied even when no row had that key.
                if (normalized["IsDeleted"]?.intValue == 1) {
                    db.run(
                        "DELETE FROM ${domain.table} WHERE ${domain.primaryKey} = ?;",
                        listOf(pkValue),
                    )
                } else {
                    // Presence of the key decides inclusion, so an explicit SQLValue.Null is
                    // written as NULL. INSERT OR REPLACE replaces the whole row, so columns
                    // missing from the payload go back to their defaults.
                    val cols = domain.columns.filter { normalized[it] != null }
                    if (!cols.contains(domain.primaryKey)) continue
                    val placeholders = cols.joinToString(", ") { "?" }
                    val sql = """
                        INSERT OR REPLACE INTO ${domain.table} (${cols.joinToString(", ")})
                        VALUES ($placeholders);
                        """.trimIndent()
                    val args = cols.map { normalized[it] ?: SQLValue.Null }
                    db.run(sql, args)
                }
                applied += 1
            }
            // Skipped rows are not counted. Any exception rolls back the whole batch through
            // db.transaction.
            applied
        }
    }

    /**
     * 서버 행 정규화:
     *  1. /Date(ms)/ → YYYYMMDD.
     *  2. 각 도메인 fieldAliases 적용.
     */
    private fun normalize(row: Map<String, SQLValue>, domain: SyncDomain): Map<String, SQLValue> {
        val m = row.toMutableMap()

        // /Date(ms)/ → YYYYMMDD
        for ((key, value) in row) {
            // Every text value in /Date(...)/ form is converted, whatever its column. This runs
            // before the aliases so that aliased values are converted too.
            if (value is SQLValue.Text) {
                val converted = wcfDateToYMD(value.value)
                if (converted != null) {
                    m[key] = SQLValue.Text(converted)
                }
            }
        }

        // Field aliases
        for ((src, dst) in domain.fieldAliases) {
            val v = m[src]
            // An alias overwrites dst only when src holds a non-null value. The src key stays in
            // the map but is written only if the domain lists it.
            if (v != null && v != SQLValue.Null) {
                m[dst] = v
            }
        }

        return m
    }

    // MARK: - Prune / 등록 / 정리

    fun pruneToCustomer(customerSeq: Int) {
        // Customer and CustomerShip are pruned first so that the Address step keeps only addresses
        // still referenced by the remaining rows.
        db.transaction {
            db.run("DELETE FROM Customer WHERE Seq <> ?;", listOf(sqlInt(customerSeq)))
            db.run("DELETE FROM CustomerShip WHERE CustomerSeq <> ?;", listOf(sqlInt(customerSeq)))
            db.run(
                """DELETE FROM Address WHERE Seq NOT IN (
    SELECT AddrSeq FROM CustomerShip WHERE AddrSeq IS NOT NULL
    UNION SELECT ShipAddrSeq FROM Customer WHERE ShipAddrSeq IS NOT NULL
    UNION SELECT BillAddrSeq FROM Customer WHERE BillAddrSeq IS NOT NULL
);""")
        }
    }

    fun count(domain: SyncDomain): Int {
        val rows = db.query("SELECT COUNT(*) AS n FROM ${domain.table};")
        return rows.firstOrNull()?.get("n")?.intValue ?: 0
    }

    fun clearSyncedData() {
        // DeviceRegistration and SchemaVersion are left untouched, so the device stays registered.
        db.transaction {
            for (d in SyncDomain.entries) {
                db.run("DELETE FROM ${d.table};")
            }
            db.run("DELETE FROM SyncState;")
            db.run("DELETE FROM ItemQtyCache;")
        }
    }

    fun saveRegistration(r: Registration, deviceID: String) {
        // Id is fixed to 1, so only one registration row ever exists. LoginSeq is always stored as
        // 0.
        db.run(
            """INSERT OR REPLACE INTO DeviceRegistration
  (Id, CompanyCode, CompanyName, CompanySeq, CustomerSeq,
   LoginSeq, LoginId, ApiBaseUrl, DeviceId, RegisteredAt)
VALUES (1, ?, ?, ?, ?, 0, ?, ?, ?, ?);""",
            listOf(
                sqlText(r.companyCode),
                sqlText(r.companyName),
                sqlInt(r.companySeq),
                sqlInt(r.customerSeq),
                sqlText(r.loginID),
                sqlText(r.apiBaseURL),
                sqlText(deviceID),
                sqlText(isoTimestamp()),
            ),
        )
    }

    fun registration(): Registration? {
        val row = db.query(
            """SELECT CompanyCode, CompanyName, CompanySeq, CustomerSeq, LoginId, ApiBaseUrl
FROM DeviceRegistration WHERE Id = 1;""",
        ).firstOrNull() ?: return null

        val companyCode = row["CompanyCode"]?.stringValue ?: ""
        val apiBaseURL = row["ApiBaseUrl"]?.stringValue ?: ""
        // A row without a company code or API base URL is treated as unregistered.
        if (companyCode.isEmpty() || apiBaseURL.isEmpty()) return null

        return Registration(
            companyCode = companyCode,
            companyName = row["CompanyName"]?.stringValue ?: "",
            companySeq = row["CompanySeq"]?.intValue ?: 0,
            customerSeq = row["CustomerSeq"]?.intValue ?: 0,
            loginID = row["LoginId"]?.stringValue ?: "",
            apiBaseURL = apiBaseURL,
        )
    }

    fun clearRegistration() {
        db.run("DELETE FROM DeviceRegistration;")
    }

    // MARK: - Helpers

    private fun tryExecute(sql: String) {
        // Every exception is swallowed, and the caller gets no signal.
        try {
            db.execute(sql)
        } catch (_: Exception) {
        }
    }

    private fun tryRun(sql: String) {
        try {
            db.run(sql)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * schema.sql 의 CREATE TABLE 정의를 파싱 — addMissingColumns 가 ALTER ADD COLUMN 용도로 사용.
         * sqlite 의 정의 그대로 (DDL) 을 받아서 (table, columns) 를 추출.
         *  - 코멘트 (-- 부터 줄 끝) 제거
         *  - PRIMARY / FOREIGN / UNIQUE / CONSTRAINT / CHECK 제약 라인 제외 (ALTER 불가)
         *  - PRIMARY KEY [AUTOINCREMENT] / UNIQUE 제거, DEFAULT 가 없으면 NOT NULL 도 제거 후 addClause 빌드
         */
        fun parseTables(sql: String): List<SchemaTable> {
            // -- 주석 제거 (라인별)
            val noComments = sql.split("\n").joinToString("\n") { line ->
                val idx = line.indexOf("--")
                if (idx >= 0) line.substring(0, idx) else line
            }

            val tables = mutableListOf<SchemaTable>()
            var rest = noComments
            while (true) {
                val tail: String
                // The longer marker is tried first because "CREATE TABLE " also matches it, which
                // would leave "IF NOT EXISTS" inside the table name.
                val markerStart = rest.indexOf(CREATE_IF_NOT_EXISTS, ignoreCase = true)
                if (markerStart >= 0) {
                    tail = rest.substring(markerStart + CREATE_IF_NOT_EXISTS.length)
                } else {
                    val plainStart = rest.indexOf(CREATE_TABLE, ignoreCase = true)
                    if (plainStart < 0) break
                    tail = rest.substring(plainStart + CREATE_TABLE.length)
                }

                val openParen = tail.indexOf('(')
                // A statement without a matching paren ends parsing, and the tables found so far
                // are returned.
                if (openParen < 0) break
                val tableName = tail.substring(0, openParen).trim()

                var depth = 0
                var closeParen = -1
                // Depth counting keeps nested parentheses, such as CHECK(...) or DEFAULT (0), from
                // ending the body early.
                for (i in openParen until tail.length) {
                    if (tail[i] == '(') depth++
                    if (tail[i] == ')') {
                        depth--
                        if (depth == 0) { closeParen = i; break }
                    }
                }
                if (closeParen < 0) break

                val body = tail.substring(openParen + 1, closeParen)
                tables.add(SchemaTable(tableName, parseColumns(body)))

                rest = tail.substring(closeParen + 1)
            }
            return tables
        }

        private fun parseColumns(body: String): List<SchemaColumn> {
            // body 를 ',' 단위로 split — 단, 괄호 depth > 0 인 컨텍스트(예: CHECK(... IN ('A','B')))는 보호
            val parts = mutableListOf<String>()
            val buf = StringBuilder()
            var depth = 0
            for (ch in body) {
                if (ch == '(') depth++
                if (ch == ')') depth--
                if (ch == ',' && depth == 0) {
                    parts.add(buf.toString())
                    buf.setLength(0)
                } else {
                    buf.append(ch)
                }
            }
            parts.add(buf.toString())

            val constraintKeywords = setOf("PRIMARY", "FOREIGN", "UNIQUE", "CHECK", "CONSTRAINT")
            val cols = mutableListOf<SchemaColumn>()
            for (partRaw in parts) {
                val part = partRaw.trim().replace("\n", " ")
                if (part.isEmpty()) continue

                val firstToken = part.split(" ").firstOrNull { it.isNotEmpty() } ?: continue
                val keyword = firstToken.uppercase()
                if (keyword in constraintKeywords) continue

                // PRIMARY KEY / UNIQUE 제거 (ALTER ADD COLUMN 호환)
                var cleaned = part
                val removeKeywords = listOf("PRIMARY KEY AUTOINCREMENT", "PRIMARY KEY", "UNIQUE")
                for (k in removeKeywords) {
                    cleaned = cleaned.replace(k, "", ignoreCase = true)
                }
                // NOT NULL 은 DEFAULT 가 있을 때만 유지 (없으면 기존 row 와 호환 안 됨 → 제거)
                if (!cleaned.contains("DEFAULT", ignoreCase = true)) {
                    // Example: "Qty INTEGER NOT NULL" becomes "Qty INTEGER", while "Qty INTEGER
                    // NOT NULL DEFAULT 0" is kept unchanged.
                    cleaned = cleaned.replace("NOT NULL", "", ignoreCase = true)
                }
                // 다중 공백 → 단일 공백
                val normalized = cleaned.split(" ").filter { it.isNotEmpty() }.joinToString(" ")
                cols.add(SchemaColumn(firstToken, normalized))
            }
            return cols
        }

        private const val CREATE_TABLE = "CREATE TABLE "
        private const val CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS "

        /** schema.sql 의 FNV-1a 32-bit 해시 (양수). platform 무관 결정론적. */
        fun schemaFingerprint(sql: String): Int {
            val prime = 0x01000193L        // 16777619, FNV-1a prime
            val offset = 0x811C9DC5L       // 2166136261, FNV-1a offset basis
            var hash = offset
            val bytes = sql.toByteArray(Charsets.UTF_8)
            for (b in bytes) {
                hash = (hash xor (b.toLong() and 0xFF)) * prime
                // 32 bit 만 유지
                hash = hash and 0xFFFFFFFFL
            }
            // 사인 비트 제거 → Int 양수 영역
            return (hash and 0x7FFFFFFFL).toInt()
        }

        /**
         * `/Date(1234567890123)/` → "20240101". 그 외 입력은 null 반환 (호출자가 원본 유지).
         * 옵션 sign + HHmm offset 이 있으면 그만큼 더한 시각의 일자로 환산.
         */
        fun wcfDateToYMD(s: String): String? {
            val prefix = "/Date("
            val suffix = ")/"
            if (!s.startsWith(prefix) || !s.endsWith(suffix) || s.length < prefix.length + suffix.length) return null

            var inner = s.substring(prefix.length, s.length - suffix.length)
            // 끝에서부터 가장 마지막의 +/- 를 offset sign 으로 취급. 단 첫 char 는 제외 (signed negative ms 보호).
            var signIndex = -1
            // The loop stops at index 1, so a leading '-' stays part of the millisecond value and
            // is never read as an offset sign.
            for (i in inner.length - 1 downTo 1) {
                val ch = inner[i]
                if (ch == '+' || ch == '-') {
                    signIndex = i
                    break
                }
            }
            var offsetSeconds = 0
            if (signIndex > 0) {
                val sign = if (inner[signIndex] == '-') -1 else 1
                val offsetStr = inner.substring(signIndex + 1)
                // The offset is cut off only when it is exactly four digits. Otherwise inner keeps
                // the sign, toLongOrNull fails and null is returned, so the caller keeps the
                // original text.
                if (offsetStr.length == 4) {
                    val hours = offsetStr.substring(0, 2).toIntOrNull()
                    val minutes = offsetStr.substring(2, 4).toIntOrNull()
                    if (hours != null && minutes != null) {
                        // The offset shifts the instant before the UTC date is taken. For
                        // /Date(79200000+0300)/, 79200 s + 10800 s = 90000 s, which gives
                        // "19700102" instead of "19700101".
                        offsetSeconds = sign * (hours * 3600 + minutes * 60)
                        inner = inner.substring(0, signIndex)
                    }
                }
            }
            val ms = inner.toLongOrNull() ?: return null

            // floorDiv rounds negative milliseconds toward the earlier second, so /Date(-1)/
            // becomes -1 s and yields "19691231"; plain division would give 0 s and "19700101".
            val epochSec = Math.floorDiv(ms, 1000L) + offsetSeconds
            val instant = Instant.ofEpochSecond(epochSec)
            val date = instant.atOffset(ZoneOffset.UTC).toLocalDate()
            return "%04d%02d%02d".format(
                Locale.US,
                date.year, date.monthValue, date.dayOfMonth,
            )
        }

        /**
         * ISO-8601 UTC at second precision, ending in 'Z'.
         */
        fun timestamp(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}
