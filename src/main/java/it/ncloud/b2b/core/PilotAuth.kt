package it.ncloud.b2b.core

/**
 * Pilot auth shim. No password is checked; any non-blank id yields a session for the configured
 * customer.
 */
class PilotAuth(
  private val companySeq: Int,
  private val customerSeq: Int,
  private val lookupName: (Int) -> String = { "거래처 $it" },
) : AuthService {
  override suspend fun signIn(id: String, password: String): Session {
    if (id.trim().isEmpty()) throw AuthError.InvalidCredentials()
    return Session(
      companySeq = companySeq,
      customerSeq = customerSeq,
      customerName = lookupName(customerSeq),
      loginID = id,
      isAuthenticated = false,
    )
  }
}
