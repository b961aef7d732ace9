/*
 * Sealed exception family that classifies submit failures; Retryable and Permanent put their
 * reason inside a prefixed description.
 */
package it.ncloud.b2b.core

sealed class SubmitError(val description: String) : Exception(description) {
    class DeviceRevoked : SubmitError("기기 등록이 해제되었습니다")
    class Retryable(val reason: String) : SubmitError("일시적 실패: $reason")
    class Permanent(val reason: String) : SubmitError("영구 실패: $reason")

    /**
     * Shows only the description, without the class-name prefix that Throwable.toString would add.
     */
    override fun toString(): String = description
}
