/*
 * Contract for an intent operation that can be cancelled while it runs.
 */
package com.stripe.cancelintent

import com.stripe.stripeterminal.external.models.TerminalException

interface CancelableIntentOperation {
    @Throws(
        TerminalException::class,
        InterruptedException::class)
    fun cancelIntent()
}
