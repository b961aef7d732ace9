package com.stripe.cancelintent

import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.enum.AdapterType

/**
 * Tracks cancelable operations by intent id; each queued operation is later reported complete with
 * the same id and operation.
 */
interface CancelIntentManager {
    /*
     * Called when an intent operation is about to begin, register the operation.
     */
    fun onQueueIntentOperation(
        intentId: String,
        intentOperation: CancelableIntentOperation,
        adapterType: AdapterType
    )

    /*
     * Called when an intent operation is finished executing
     */
    fun onCompleteIntentOperation(
        intentId: String,
        intentOperation: CancelableIntentOperation,
    )

    /*
     * Cancel any pending operations for the current intent
     */
    @Throws(
        TerminalException::class,
        InterruptedException::class
    )
    /**
     * Declares both exceptions so Java callers must handle them.
     */
    fun cancelIntent(intentId: String)
}
