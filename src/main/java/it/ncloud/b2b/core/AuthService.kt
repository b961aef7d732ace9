package it.ncloud.b2b.core

/**
 * Sign-in contract the shell uses.
 */
interface AuthService {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun signIn(id: String, password: String): Session
}
