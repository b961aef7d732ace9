/*
 * Declares the one call that stops a reader discovery which a newer discovery replaces.
 */
package com.stripe.discoverreaders

import com.stripe.stripeterminal.external.models.TerminalException

internal interface CancelableDiscoverReadersOperation {
    @Throws(TerminalException::class)
    fun cancelBecauseMultipleDiscoveryOperations()
}
