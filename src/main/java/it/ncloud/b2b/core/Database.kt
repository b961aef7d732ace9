/*
 * Wraps an Android SQLiteDatabase so callers pass SQLValue parameters and get rows back as column
 * maps. Instances come only from open or inMemory, and both turn on foreign-key enforcement before
 * returning. Scripts go through execute, which splits them with splitStatements; single writes go
 * through run and bind; reads go through query, which converts each cursor cell by its SQLite
 * type. Failures in these calls surface as Database.Error, which carries the driver message and,
 * when given, the first 200 characters of the SQL.
 */
package it.ncloud.b2b.core

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.Closeable

/**
 * SQLite 파일을 android.database.sqlite.SQLiteDatabase 로 직접 다루는 얇은 래퍼.
 *
 *   execute(sql)     → 여러 구 실행（스키마 생성·SQL 픽스처용）
 *   run(sql, params) → 바인드 파라미터 1문（? → 위치 인수, 1-base 변환）
 *   query(sql, params) → Map<열명, SQLValue> 리스트
 *   transaction(body)  → BEGIN/COMMIT, 예외로 ROLLBACK
 */
class Database private constructor(private val db: SQLiteDatabase) : Closeable {
    companion object {
        fun open(path: String): Database {
            try {
                val db = SQLiteDatabase.openOrCreateDatabase(path, null)
                val database = Database(db)
                // SQLite leaves foreign-key checks off per connection by default, so this must run
                // on every new handle.
                database.execute("PRAGMA foreign_keys = ON;")
                return database
            } catch (e: Exception) {
                // The cause is reduced to its message here and no SQL text is attached.
                throw Error("DB 열기 실패: ${e.message}")
            }
        }

        fun inMemory(): Database {
            val db = SQLiteDatabase.create(null)
            val database = Database(db)
            database.execute("PRAGMA foreign_keys = ON;")
            return database
        }
    }

    /**
     * 구분자 `;` 로 여러 문 실행. 문자열 리터럴·라인 주석을 고려해 분할한다.
     */
    fun execute(sql: String) {
        val statements = splitStatements(sql)
        for (stmt in statements) {
            try {
                if (stmt.startsWith("PRAGMA", ignoreCase = true)) {
                    db.rawQuery(stmt, null).use { it.moveToFirst() }
                } else {
                    db.execSQL(stmt)
                }
            } catch (e: Exception) {
                // Statements before the failing one have already run; nothing here undoes them.
                throw Error("SQL 실행 실패: ${e.message}", stmt)
            }
        }
    }

    /** INSERT/UPDATE/DELETE 1문. 영향받은 행 수（실패한 INSERT 는 -1 → 0 으로 해석）. */
    fun run(sql: String, params: List<SQLValue> = emptyList()): Int {
        try {
            db.compileStatement(sql).use { stmt ->
                bind(stmt, params)
                // An INSERT reports one row or zero: executeInsert gives -1 when no row was
                // inserted, which becomes 0.
                return if (sql.trimStart().startsWith("INSERT", ignoreCase = true)) {
                    val rowId = stmt.executeInsert()
                    if (rowId < 0) 0 else 1
                } else {
                    stmt.executeUpdateDelete()
                }
            }
        } catch (e: Exception) {
            throw Error("SQL 실행 실패: ${e.message}", sql)
        }
    }

    /** SELECT. 각 행을 열명 → SQLValue 맵으로 돌려준다. */
    fun query(sql: String, params: List<SQLValue> = emptyList()): List<Map<String, SQLValue>> {
        // Every parameter is turned into a string or null here, unlike run, which binds by type.
        val bindArgs: Array<String?> = params.map { it.asBindString() }.toTypedArray()
        try {
            db.rawQuery(sql, bindArgs).use { cursor ->
                val rows = ArrayList<Map<String, SQLValue>>(cursor.count)
                while (cursor.moveToNext()) {
                    val row = LinkedHashMap<String, SQLValue>(cursor.columnCount)
                    for (i in 0 until cursor.columnCount) {
                        val name = cursor.getColumnName(i)
                        // BLOB and NULL cells both fall to SQLValue.Null. If two columns share a
                        // name, the later one overwrites the earlier entry in the map.
                        row[name] = when (cursor.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> SQLValue.Int(cursor.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT -> SQLValue.Real(cursor.getDouble(i))
                            Cursor.FIELD_TYPE_STRING -> SQLValue.Text(cursor.getString(i))
                            else -> SQLValue.Null
                        }
                    }
                    rows.add(row)
                }
                return rows
            }
        } catch (e: Exception) {
            throw Error("SQL 준비 실패: ${e.message}", sql)
        }
    }

    /** 트랜잭션 블록. 예외 발생 시 ROLLBACK. */
    fun <T> transaction(body: () -> T): T {
        // The commit happens only if setTransactionSuccessful was reached. If body throws,
        // endTransaction rolls back and the exception propagates unchanged.
        db.beginTransactionNonExclusive()
        try {
            val result = body()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    override fun close() {
        db.close()
    }

    private fun bind(stmt: SQLiteStatement, params: List<SQLValue>) {
        for ((i, param) in params.withIndex()) {
            // SQLite numbers placeholders from 1, so params [Text("a"), Null] bind to ?1 and ?2.
            val oneBased = i + 1
            when (param) {
                is SQLValue.Null -> stmt.bindNull(oneBased)
                is SQLValue.Int -> stmt.bindLong(oneBased, param.value)
                is SQLValue.Real -> stmt.bindDouble(oneBased, param.value)
                is SQLValue.Text -> stmt.bindString(oneBased, param.value)
            }
        }
    }

    /** ';' 로 쪼개지만 문자열 리터럴（' " 쌍）과 라인 주석(--)의 안쪽은 취급하지 않는다. */
    private fun splitStatements(sql: String): List<String> {
        val result = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var i = 0
        while (i < sql.length) {
            val c = sql[i]
            when {
                // Inside a quote every character is kept, including ';', until the same quote
                // character appears again.
                quote != null -> {
                    current.append(c)
                    if (c == quote) quote = null
                }
                c == '\'' || c == '"' -> {
                    current.append(c)
                    quote = c
                }
                // For "INSERT INTO t VALUES('a;b'); -- x;\nSELECT 1" the result is "INSERT INTO t
                // VALUES('a;b')" and "SELECT 1". The ';' inside the comment is dropped along with
                // the rest of the comment.
                c == '-' && i + 1 < sql.length && sql[i + 1] == '-' -> {
                    // 주석은 버리고, 줄바꿈 문자는 다음 반복에서 그대로 처리한다.
                    while (i < sql.length && sql[i] != '\n') i++
                    continue
                }
                c == ';' -> {
                    // Blank pieces, such as the gap in ";;", are skipped, and each kept statement
                    // is trimmed.
                    if (current.isNotBlank()) result.add(current.toString().trim())
                    current.setLength(0)
                }
                else -> current.append(c)
            }
            i++
        }
        // The last statement needs no trailing ';'.
        if (current.isNotBlank()) result.add(current.toString().trim())
        return result
    }

    class Error(message: String, val sql: String? = null) : Exception(
        if (sql != null) "${message}\n${sql.take(200)}" else message
    )
}

fun sqlText(value: String): SQLValue = SQLValue.Text(value)

/**
 * The Int is widened to Long because SQLValue.Int holds a Long.
 */
fun sqlInt(value: Int): SQLValue = SQLValue.Int(value.toLong())

fun sqlInt(value: Long): SQLValue = SQLValue.Int(value)

fun sqlReal(value: Double): SQLValue = SQLValue.Real(value)
