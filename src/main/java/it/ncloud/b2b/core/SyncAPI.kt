package it.ncloud.b2b.core

import java.io.IOException

/**
 * 변경분 동기화 서버와의 경계.
 */
interface SyncAPI {
    /**
     * 한 도메인의 변경분 한 페이지를 받는다.
     */
    @Throws(JSONRows.ParseError::class, OrderPadSyncAPI.APIError.Decode::class, IOException::class)
    suspend fun fetch(domain: SyncDomain, dateStr: String, pageNo: Int, pageSize: Int): SyncPage
}
