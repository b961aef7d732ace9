/*
 * Runs two or more operations one after another as a single runnable, and stops at the first one
 * that has not completed when its run returns. The constructor tags each child with metadata about
 * its place in the sequence, and metadata added later is passed on to every child. An index
 * records which child is running, so success, failure and cancel calls made on the composite reach
 * that child. The cancelable variant hands cancellation to the running child and fails the cancel
 * when that child cannot be canceled.
 */
package com.stripe.stripeterminal.internal.common.terminalsession

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * [TerminalRunnable] that runs a list of operations in sequence
 *
 * This relies on the fact that [Operation] are [TerminalRunnable] implementations
 * And that the [Operation.isCompleted] method reports when they've been started *and* finished
 */
sealed class CompositeOperation private constructor(
    private val operations: List<Operation>,
    override val name: String,
) : TerminalRunnable {
    init {
        require(operations.size > 1) {
            "CompositeOperation requires at least two operations"
        }
        // Tag every operation with its position in the sequence and its neighbours
        operations.forEachIndexed { index, operation ->
            operation.addMetadata("composite_operation", name)
            // For a list of three, the second child gets index "2/3", the first child's name as
            // previous_operation and the third's as next_operation. getOrNull returns null past
            // either end, so the first child has no previous tag and the last has no next tag.
            operation.addMetadata("composite_operation_index", "${index + 1}/${operations.size}")
            operations.getOrNull(index - 1)?.let { previous ->
                operation.addMetadata("previous_operation", previous.name)
            }
            operations.getOrNull(index + 1)?.let { next ->
                operation.addMetadata("next_operation", next.name)
            }
        }
    }

    override fun addMetadata(key: String, value: String) {
        operations.forEach { operation -> operation.addMetadata(key, value) }
    }

    /**
     * Starts at 0, so a cancel or a callback that arrives before run reaches the first child.
     */
    private var activeOperationIndex: Int = 0

    protected val activeOperation: Operation
        get() = operations[activeOperationIndex]

    /**
     * This returns true only if the last operation has been completed
     */
    override val isCompleted: Boolean
        get() {
            return operations.last().isCompleted
        }

    override fun run() {
        var areOperationsSuccessful = true
        var operationIndex = 0

        while (operationIndex < operations.size && areOperationsSuccessful) {
            // Set before the child runs, so onSuccess and onFailure calls fired during its run are
            // routed to that child.
            activeOperationIndex = operationIndex
            operations[operationIndex].run()
            // A child still pending when its run returns ends the loop, and the later children are
            // not started.
            areOperationsSuccessful = operations[activeOperationIndex].isCompleted

            operationIndex++
        }
    }

    override fun onFailure(e: TerminalException) {
        operations[activeOperationIndex].onFailure(e)
    }

    override fun onSuccess() {
        operations[activeOperationIndex].onSuccess()
    }

    operator fun plus(other: Operation): CompositeOperation {
        return (operations + other).toCompositeOperation()
    }

    class NonCancelable(
        operations: List<Operation>,
        name: String = operations.name
    ) : CompositeOperation(operations, name)

    class Cancelable(
        operations: List<Operation>,
        name: String = operations.name
    ) : CompositeOperation(operations, name), TerminalCancelable {
        init {
            require(operations.any { it is TerminalCancelable }) {
                "Cancelable CompositeOperation requires at least one cancelable operation"
            }
        }

        override fun startCancel(callback: Callback) {
            // Copied into a local so the smart cast to TerminalCancelable holds, which a property
            // with a custom getter does not allow.
            when (val activeOperation = activeOperation) {
                is TerminalCancelable -> activeOperation.startCancel(callback)
                else -> callback.onFailure(
                    TerminalException(TerminalErrorCode.CANCEL_FAILED, "Operation cannot currently be canceled")
                )
            }
        }
    }
}
