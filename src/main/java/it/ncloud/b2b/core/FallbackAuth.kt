package it.ncloud.b2b.core

/**
 * Tries [primary] and falls back to [fallback] only when [primary] reports [AuthError.EndpointMissing].
 *
 * Any other failure from [primary] is passed on as it is.
 */
internal class FallbackAuth(
    private val primary: AuthService,
    private val fallback: AuthService,
) : AuthService {

    override suspend fun signIn(id: String, password: String): Session = try {
        primary.signIn(id, password)
    } catch (e: AuthError.EndpointMissing) {
        // Only EndpointMissing gets here. A failure from fallback reaches the caller unchanged.
        fallback.signIn(id, password)
    }
}
