package it.ncloud.b2b.core

import java.io.IOException

/** 한 페이지 동기화 응답 — 서버 시계(ServerDate) + 더 있는지(HasMore) + 이번 페이지 행들 */
data class SyncPage(
    val serverDate: String,
    val hasMore: Boolean = false,
    val rows: List<Map<String, SQLValue>> = emptyList(),
) {
    companion object {
        /**
         * JSON 동기화 봉투(ServerDate / Rows / HasMore)를 파싱한다.
         * Rows 중 행이 아닌 항목은 건너뛰고, HasMore 는 1 일 때만 true.
         */
        @Throws(JSONRows.ParseError::class, IOException::class)
        fun from(data: ByteArray): SyncPage {
            // A top-level value that is not an object is rejected with ParseError.
            val envelope = JSONRows.parse(data) as? JSONRows.Value.Obj
                ?: throw JSONRows.ParseError("SyncEnvelope 가 객체가 아닙니다")
            // ServerDate is required, and parsing fails without it.
            val serverDate = envelope.fields["ServerDate"]?.scalar?.stringValue
                ?: throw JSONRows.ParseError("SyncEnvelope 에 ServerDate 가 없습니다")
            // If Rows is missing or is not an array, the result is an empty list.
            val rows = (envelope.fields["Rows"] as? JSONRows.Value.Arr)?.items?.mapNotNull { it.asRow } ?: emptyList()
            // A missing HasMore counts as false.
            val hasMore = envelope.fields["HasMore"]?.scalar?.intValue == 1
            return SyncPage(serverDate, hasMore, rows)
        }

        /**
         * The text is encoded as UTF-8 and parsed like the byte form.
         */
        @Throws(JSONRows.ParseError::class, IOException::class)
        fun from(text: String): SyncPage = from(text.toByteArray(Charsets.UTF_8))
    }
}
