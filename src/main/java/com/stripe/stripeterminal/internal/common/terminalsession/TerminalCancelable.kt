/*
 * A runnable that can be asked to cancel, reporting through a callback.
 */
package com.stripe.stripeterminal.internal.common.terminalsession

import com.stripe.stripeterminal.external.callable.Callback

interface TerminalCancelable : TerminalRunnable {
    fun startCancel(callback: Callback)
}
