package com.stripe.stripeterminal.internal.common.terminalsession

// The served jar has these two in OperationKtxKt, but Kotlin cannot see its top-level functions.

/** A composite that can be canceled when any of its operations can. */
internal fun List<Operation>.toCompositeOperation(): CompositeOperation =
    if (any { it is TerminalCancelable }) CompositeOperation.Cancelable(this)
    else CompositeOperation.NonCancelable(this)

/** The operations' names joined with " + ". */
internal val List<Operation>.name: String
    get() = joinToString(" + ") { it.name }
