package com.stripe.discoverreaders

import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Tracks which discovery operation is current. Each operation should be queued when it starts and
 * reported complete when it ends, so the state can go back to Idle.
 */
internal interface EnsureSingleDiscoverOperation {
    /**
     * Called when beginning an operation to discover readers. This moves
     * the state to [DiscoverOperationState.Ongoing] and cancels any previous
     * discover operation, if any
     *
     * @param cancelableDiscoverReadersOperation the operation being initiated that should be added
     * to the queue
     */
    @Throws(TerminalException::class)
    fun onQueueDiscoverOperation(
        cancelableDiscoverReadersOperation: CancelableDiscoverReadersOperation
    )

    /**
     * Called when a discover operation has completed. If it is the ongoing operation,
     * this moves the state from [DiscoverOperationState.Ongoing] to
     * [DiscoverOperationState.Idle]
     *
     * @param cancelableDiscoverReadersOperation the operation that has just completed
     */
    fun onCompleteDiscoverOperation(
        cancelableDiscoverReadersOperation: CancelableDiscoverReadersOperation
    )
}
