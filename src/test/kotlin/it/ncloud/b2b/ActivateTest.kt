/*
 * Signs in first with a company that is not approved, then with a wrong password, then with the
 * right one, and checks the message or screen each attempt leads to.
 */
package it.ncloud.b2b

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/** Activate a company and sign in through the setup screen, with the errors it shows. */
class ActivateTest : AppTest() {
    @Test fun activateAndSignIn() {
        // The PENDING company's sign-in is refused with the not-approved message.
        enterSetup("PENDING", "buyer2", "cedar2")
        waitTag("setup.error")
        tag("setup.error").assertTextEquals(L.setup.companyNotApproved("Awaiting approval"))

        // Replacing the text overwrites the fields typed above; the login ID stays buyer2.
        tag("setup.companyCode").performTextReplacement("ACME")
        tag("setup.password").performTextReplacement("wrong")
        tag("setup.signIn").performClick()
        waitText(L.error.invalidCredentials)

        tag("setup.password").performTextReplacement("cedar2")
        tag("setup.signIn").performClick()
        // The first sync can take a while, so this waits up to 60 s for Ready before checking for
        // the text.
        compose.waitUntil(60_000) { model.stage == AppModel.Stage.Ready }
        waitText("Cedar Lane Goods")
    }
}
