/*
 * Keeps at most one reader discovery running by recording the current one in a two-state value.
 * Queuing a discovery while another is ongoing first asks the older one to cancel, then records
 * the new one. Completion returns the state to Idle only when the finishing operation is the one
 * recorded. Completing an operation that was never queued, or that was already replaced, leaves
 * the state unchanged.
 */
package com.stripe.discoverreaders

import com.stripe.stripeterminal.external.models.TerminalException

internal class DefaultEnsureSingleDiscoverOperation :
    EnsureSingleDiscoverOperation {
    /**
     * Only the two callbacks below write this; the public getter exposes it read-only.
     */
    private var _state: DiscoverOperationState = DiscoverOperationState.Idle
    val state: DiscoverOperationState
        get() = _state

    @Throws(TerminalException::class)
    override fun onQueueDiscoverOperation(
        cancelableDiscoverReadersOperation: CancelableDiscoverReadersOperation
    ) {
        when (_state) {
            DiscoverOperationState.Idle ->
                _state = DiscoverOperationState.Ongoing(cancelableDiscoverReadersOperation)
            is DiscoverOperationState.Ongoing -> {
                (_state as DiscoverOperationState.Ongoing).apply {
                    // If this cancel throws TerminalException, the assignment below is skipped.
                    // The old operation stays recorded and the exception reaches the caller.
                    discoverOperation.cancelBecauseMultipleDiscoveryOperations()
                }
                _state = DiscoverOperationState.Ongoing(cancelableDiscoverReadersOperation)
            }
        }
    }

    override fun onCompleteDiscoverOperation(
        cancelableDiscoverReadersOperation: CancelableDiscoverReadersOperation
    ) {
        when (_state) {
            DiscoverOperationState.Idle -> {
                // no-op
            }
            is DiscoverOperationState.Ongoing -> {
                // This is an identity check. A late completion from an operation that was already
                // replaced must not clear the newer operation's Ongoing state.
                if ((_state as DiscoverOperationState.Ongoing).discoverOperation === cancelableDiscoverReadersOperation) {
                    _state = DiscoverOperationState.Idle
                }
            }
        }
    }
}
