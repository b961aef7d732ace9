/*
 * Represents one order warning, parsed from a row of column-named values.
 */
package it.ncloud.b2b.core

data class OrderWarning(
    val itemSeq: Int? = null,
    val code: String,
    val message: String? = null,
) {
    companion object {
        fun fromRow(row: Map<String, SQLValue>): OrderWarning? {
            // The capitalized key wins over the lowercase one; a missing or empty code returns
            // null.
            val code = row["Code"]?.stringValue ?: row["code"]?.stringValue ?: return null
            if (code.isEmpty()) return null
            // The item sequence and message may stay null.
            val itemSeq = row["ItemSeq"]?.intValue ?: row["itemSeq"]?.intValue
            val message = row["Message"]?.stringValue ?: row["message"]?.stringValue
            return OrderWarning(itemSeq, code, message)
        }
    }
}
