/*
 * Signs in using the model's loginID and password, returning the Session.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.FallbackAuth
import it.ncloud.b2b.core.Session

internal suspend fun signInResult(auth: FallbackAuth, model: AppModel): Session =
    auth.signIn(model.loginID, model.password)
