package it.ncloud.b2b.core

/**
 * 주문 전송 서버와의 경계. 실패는 [SubmitError] 로, 그 밖의 예외는 일시적 실패로 본다.
 */
interface OrderAPI {
    suspend fun submit(item: OutboxItem): OrderReceipt
}
