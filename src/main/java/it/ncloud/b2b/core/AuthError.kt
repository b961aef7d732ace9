package it.ncloud.b2b.core

/**
 * Sign-in failures. Each case carries a Korean user-facing message,
 * returned by [description].
 */
sealed class AuthError(message: String) : Exception(message) {
    class EndpointMissing : AuthError("서버에 B2B 로그인이 아직 없습니다")

    class InvalidCredentials : AuthError("아이디 또는 비밀번호가 올바르지 않습니다")

    /**
     * Transport and Blocked wrap their reason in a fixed prefix.
     */
    class Transport(val reason: String) : AuthError("연결 실패: $reason")

    class Blocked(val reason: String) : AuthError("네트워크가 연결을 막았습니다 ($reason)")

    /**
     * Server uses its reason as the whole message, with no prefix.
     */
    class Server(val reason: String) : AuthError(reason)

    /** The error message, or an empty string when there is none. */
    val description: String get() = message.orEmpty()
}
