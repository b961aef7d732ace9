/*
 * Turns a scanned or typed code into an active item and a quantity by trying barcode, model
 * number, then ItemID in turn. It returns at the first row with a positive seq. The code is
 * trimmed and upper-cased first. When the code is all digits, the barcode and model-number steps
 * fall back to comparing zero-padded 14-digit forms.
 */
package it.ncloud.b2b.core

/**
 * 스캔/입력된 코드를 품목으로 풀어준다.
 *
 * 조회 순서: `ItemBarcode.Barcode` (없으면 GS1 14자리 정규화) → `Item.ModelNo`
 * (없으면 GS1 14자리 정규화) → `Item.ItemID`.
 */
class BarcodeResolver(store: LocalStore) {
    private val db = store.db

    /** 해석 결과. [source]로 어느 경로로 풀렸는지 추적한다. */
    data class Match(val itemSeq: Int, val quantity: Int, val source: Source) {
        enum class Source(val rawValue: String) {
            BARCODE("바코드"),
            ITEM_ID("품번");

            companion object {
                fun of(rawValue: String): Source? = entries.firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    /**
     * Returns null for a blank code or when no step yields a positive seq. A row with a null or
     * non-positive seq falls through to the next step instead of ending the search.
     */
    fun resolve(scanned: String): Match? {
        val code = scanned.trim().uppercase()
        if (code.isEmpty()) return null

        // 1) 바코드표(ItemBarcode) 정확 일치, 없으면 숫자 14자리 이하일 때 GS1 14자리 정규화.
        val barcodeRow = db.query(
            """
            SELECT b.ItemSeq AS ItemSeq, IFNULL(b.Qty,'1') AS Qty
              FROM ItemBarcode b
              JOIN Item i ON i.Seq = b.ItemSeq AND i.IsActive = 1
             WHERE b.Barcode = ? COLLATE NOCASE
             ORDER BY b.Seq DESC LIMIT 1;
            """,
            listOf(sqlText(code)),
        ).firstOrNull() ?: if (code.length <= 14 && code.all { it.isDigit() }) {
            // Reached only when the exact query found no row. Both sides are left-padded to 14
            // digits, so a scanned 12345 and a stored 012345 both compare as 00000000012345. The
            // highest barcode Seq wins.
            db.query(
                """
                    SELECT b.ItemSeq AS ItemSeq, IFNULL(b.Qty,'1') AS Qty
                      FROM ItemBarcode b
                      JOIN Item i ON i.Seq = b.ItemSeq AND i.IsActive = 1
                     WHERE LENGTH(b.Barcode) <= 14
                       AND SUBSTR('00000000000000' || b.Barcode, -14) = ?
                     ORDER BY b.Seq DESC LIMIT 1;
                    """,
                listOf(sqlText(code.padStart(14, '0'))),
            ).firstOrNull()
        } else {
            null
        }
        barcodeRow?.let { r ->
            val itemSeq = r["ItemSeq"]?.intValue
            if (itemSeq != null && itemSeq > 0) {
                // Qty defaults to the text 1 when the column is null. coerceAtLeast turns a zero
                // or negative result into 1.
                val qty = decimalOf(r["Qty"]?.stringValue ?: "1").toInt()
                return Match(itemSeq, qty.coerceAtLeast(1), Match.Source.BARCODE)
            }
        }

        // 2) ModelNo 정확 일치, 없으면 GS1 14자리 정규화.
        (modelNoExact(code) ?: modelNoNormalized(code))?.let { r ->
            val itemSeq = r["Seq"]?.intValue
            if (itemSeq != null && itemSeq > 0) {
                val pack = r["PackCount"]?.intValue ?: 1
                // ModelNo matches are tagged BARCODE too, so only the ItemID step yields ITEM_ID.
                // The quantity is the item's PackCount, at least 1.
                return Match(itemSeq, pack.coerceAtLeast(1), Match.Source.BARCODE)
            }
        }

        // 3) 품번 그대로.
        db.query(
            """
            SELECT Seq, IFNULL(PackCount,1) AS PackCount
              FROM Item WHERE ItemID = ? COLLATE NOCASE AND IsActive = 1 LIMIT 1;
            """,
            listOf(sqlText(code)),
        ).firstOrNull()?.let { r ->
            val itemSeq = r["Seq"]?.intValue
            if (itemSeq != null && itemSeq > 0) {
                val pack = r["PackCount"]?.intValue ?: 1
                return Match(itemSeq, pack.coerceAtLeast(1), Match.Source.ITEM_ID)
            }
        }
        return null
    }

    // MARK: 내부 조회

    /** ModelNo 정확 일치(대소문자 무시). */
    private fun modelNoExact(code: String): Map<String, SQLValue>? =
        db.query(
            """
        SELECT Seq, IFNULL(PackCount,1) AS PackCount
          FROM Item
         WHERE ModelNo = ? COLLATE NOCASE AND IsActive = 1
         ORDER BY Seq LIMIT 1;
        """,
            listOf(sqlText(code)),
        ).firstOrNull()

    /**
     * GS1 정규화: [code]가 14자리 이하이며 전부 숫자일 때만 앞을 0으로 채워 14자리로 맞춘 뒤
     * `SUBSTR('00000000000000' || ModelNo, -14) = ?` 로 대조한다.
     */
    private fun modelNoNormalized(code: String): Map<String, SQLValue>? {
        // A code longer than 14 characters or containing a non-digit skips normalisation entirely.
        if (code.length > 14 || !code.all { it.isDigit() }) return null
        val padded14 = code.padStart(14, '0')
        // Empty ModelNo values and those longer than 14 are excluded. ORDER BY Seq picks the
        // lowest seq when several items pad to the same 14 digits.
        return db.query(
            """
            SELECT Seq, IFNULL(PackCount,1) AS PackCount
              FROM Item
             WHERE IsActive = 1
               AND IFNULL(ModelNo,'') <> ''
               AND LENGTH(ModelNo) <= 14
               AND SUBSTR('00000000000000' || ModelNo, -14) = ?
             ORDER BY Seq LIMIT 1;
            """,
            listOf(sqlText(padded14)),
        ).firstOrNull()
    }
}
