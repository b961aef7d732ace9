/*
 * Records health telemetry for gift card operations. It uses stage timers to measure an operation
 * end to end and to measure each network call, and discrete counters to count failures. Callers
 * keep the PendingTimer returned by a start method and pass it to the matching success, failure or
 * completion method, which ends it with an outcome and tags. On failure, the exception is turned
 * into a failure reason and a server error code. These feed an operation_error counter, an
 * optional unexpected_error counter, and the outcome for the timer. Every tag map carries the
 * operation type and brand names.
 */
package com.stripe.stripeterminal.internal.common.log

import com.stripe.giftcards.GiftCardBrand
import com.stripe.giftcards.GiftCardCreationException
import com.stripe.giftcards.GiftCardOperationFailureReason
import com.stripe.giftcards.GiftCardOperationType
import com.stripe.giftcards.toGiftCardOperationFailureReason
import com.stripe.jvmcore.logging.HealthLogger
import com.stripe.jvmcore.logging.PendingTimer
import com.stripe.loggingmodels.Outcome
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.DiscreteScope
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.GiftCardDomain
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.StageScope
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException

/**
 * Implementation of [GiftCardHealthLogger] that wraps [HealthLogger]s to provide strongly-typed
 * methods for logging GiftCard health events.
 */
internal class DefaultGiftCardHealthLogger(
    private val discreteLogger: HealthLogger<
        GiftCardDomain, GiftCardDomain.Builder, DiscreteScope, DiscreteScope.Builder>,
    private val stageLogger: HealthLogger<
        GiftCardDomain, GiftCardDomain.Builder, StageScope, StageScope.Builder>,
) : GiftCardHealthLogger {
    /**
     * The end-to-end timer starts without tags, because operation type and brand are only attached
     * when the timer is ended.
     */
    override fun operationStarted(): PendingTimer? {
        return stageLogger.startTimer(
            timerSetter = { timer -> end_to_end_duration(timer) },
        )
    }

    override fun operationSucceeded(
        timer: PendingTimer?,
        operationType: GiftCardOperationType,
        giftCardBrand: GiftCardBrand,
    ) {
        // The timer is nullable and is passed straight through, so this method does no checking of
        // its own.
        stageLogger.endTimer(
            pendingTimer = timer,
            outcome = Outcome.Ok,
            tags = tags(
                operationType = operationType,
                giftCardBrand = giftCardBrand
            ),
        )
    }

    /**
     * Logs in a fixed order: the error counter first, then the unexpected-error counter if it
     * applies, then the timer end. The counter and the timer share one tag map, so both carry the
     * same failure reason and server code.
     */
    override fun operationFailed(
        timer: PendingTimer?,
        operationType: GiftCardOperationType,
        exception: TerminalException,
        giftCardBrand: GiftCardBrand,
    ) {
        // This is the decline code from the exception's own apiError, or else from the nearest
        // TerminalException in its cause chain. It is null when neither has one.
        val serverErrorCode: String? = serverErrorCodeFor(exception)
        val failureReason: GiftCardOperationFailureReason =
            failureReasonFor(terminalException = exception)
        val tags: Map<String, String> = tags(
            operationType = operationType,
            failureReason = failureReason,
            serverErrorCode = serverErrorCode,
            giftCardBrand = giftCardBrand
        )

        discreteLogger.incrementCounter(
            tags = tags,
            counterSetter = { counter -> operation_error(counter) }
        )

        unexpectedError(
            operationType = operationType,
            serverErrorCode = serverErrorCode,
            terminalException = exception,
            giftCardBrand = giftCardBrand
        )

        // A merchant or hardware cancel reason ends the timer as Canceled. Every other reason ends
        // it as GenericError.
        endFailureTimer(
            pendingTimer = timer,
            tags = tags,
            outcome = failureReason.toOutcome()
        )
    }

    /**
     * Does nothing when no tags come back, so cancellations and known server codes leave the
     * unexpected_error counter untouched.
     */
    private fun unexpectedError(
        operationType: GiftCardOperationType,
        serverErrorCode: String?,
        terminalException: TerminalException,
        giftCardBrand: GiftCardBrand,
    ) {
        val tags: Map<String, String> =
            unexpectedErrorTags(
                operationType = operationType,
                serverErrorCode = serverErrorCode,
                terminalException = terminalException,
                giftCardBrand = giftCardBrand
            ) ?: return

        discreteLogger.incrementCounter(
            tags = tags,
            counterSetter = { counter -> unexpected_error(counter) }
        )
    }

    /**
     * Returns null for a CANCELED error code. When a server code is present, tags come back only
     * if that code has no failure-reason mapping. With no server code, tags are always returned,
     * keyed by the exception's own error code.
     */
    private fun unexpectedErrorTags(
        operationType: GiftCardOperationType,
        serverErrorCode: String?,
        terminalException: TerminalException,
        giftCardBrand: GiftCardBrand,
    ): Map<String, String>? {
        if (terminalException.errorCode == TerminalErrorCode.CANCELED) {
            return null
        }

        return if (serverErrorCode != null) {
            unknownServerErrorCodeTags(
                operationType = operationType,
                serverErrorCode = serverErrorCode,
                terminalException = terminalException,
                giftCardBrand = giftCardBrand
            )
        } else {
            terminalExceptionTags(
                operationType = operationType,
                terminalException = terminalException,
                giftCardBrand = giftCardBrand
            )
        }
    }

    private fun unknownServerErrorCodeTags(
        operationType: GiftCardOperationType,
        serverErrorCode: String,
        terminalException: TerminalException,
        giftCardBrand: GiftCardBrand,
    ): Map<String, String>? {
        // A code that maps to a failure reason counts as expected, so no tags are built for it.
        if (serverErrorCode.isUnknownGiftCardServerErrorCode().not()) return null

        // The map plus operator builds a new map that adds the raw unknown code to the exception
        // tags.
        return terminalExceptionTags(
            operationType = operationType,
            terminalException = terminalException,
            giftCardBrand = giftCardBrand
        ) + (UNKNOWN_SERVER_ERROR_CODE_TAG to serverErrorCode)
    }

    private fun terminalExceptionTags(
        operationType: GiftCardOperationType,
        terminalException: TerminalException,
        giftCardBrand: GiftCardBrand,
    ): Map<String, String> {
        return buildMap {
            putAll(
                tags(
                    operationType = operationType,
                    giftCardBrand = giftCardBrand
                )
            )

            // The error code is stored through toLogString, not through the enum name used by the
            // other tags.
            this[TERMINAL_EXCEPTION_CODE_TAG] = terminalException.errorCode.toLogString()

            // The cause tag holds only the cause's simple class name, and is left out when the
            // exception has no cause.
            terminalException.cause?.let { terminalExceptionCause: Throwable ->
                this[TERMINAL_EXCEPTION_CAUSE_TAG] = terminalExceptionCause.javaClass.simpleName
            }
        }
    }

    /**
     * The default outcome applies only when a caller omits it. operationFailed always passes one.
     */
    private fun endFailureTimer(
        pendingTimer: PendingTimer?,
        tags: Map<String, String>,
        outcome: Outcome = Outcome.GenericError
    ) {
        stageLogger.endTimer(
            pendingTimer = pendingTimer,
            outcome = outcome,
            tags = tags,
        )
    }

    override fun networkCallStarted(
        operationType: GiftCardOperationType,
        giftCardBrand: GiftCardBrand,
    ): PendingTimer? {
        // Unlike the end-to-end timer, the network timer is tagged both when it starts and when it
        // ends.
        return stageLogger.startTimer(
            tags = tags(
                operationType = operationType,
                giftCardBrand = giftCardBrand
            ),
            timerSetter = { timer -> network_call_duration(timer) },
        )
    }

    override fun networkCallCompleted(
        timer: PendingTimer?,
        operationType: GiftCardOperationType,
        outcome: Outcome,
        giftCardBrand: GiftCardBrand
    ) {
        stageLogger.endTimer(
            pendingTimer = timer,
            outcome = outcome,
            tags = tags(
                operationType = operationType,
                giftCardBrand = giftCardBrand
            ),
        )
    }

    /**
     * Enum values are written by name. Optional tags are left out when null, so calling this with
     * only the type and brand gives a two-entry map.
     */
    private fun tags(
        operationType: GiftCardOperationType,
        failureReason: GiftCardOperationFailureReason? = null,
        serverErrorCode: String? = null,
        giftCardBrand: GiftCardBrand
    ): Map<String, String> {
        return buildMap {
            this[GIFT_CARD_OPERATION_TYPE_TAG] = operationType.name
            this[GIFT_CARD_BRAND_TAG] = giftCardBrand.name

            failureReason?.let {
                put(FAILURE_REASON_TAG, it.name)
            }

            serverErrorCode?.let {
                this[SERVER_ERROR_CODE_TAG] = it
            }
        }
    }

    private fun GiftCardOperationFailureReason.toOutcome(): Outcome {
        return when (this) {
            GiftCardOperationFailureReason.HARDWARE_CANCELLED,
            GiftCardOperationFailureReason.MERCHANT_CANCELLED,
            -> Outcome.Canceled

            else -> Outcome.GenericError
        }
    }

    /**
     * The branch order matters. A GiftCardCreationException cause wins even when the error code is
     * CANCELED. A missing apiError, or a decline code with no mapping, falls back to UNKNOWN.
     */
    private fun failureReasonFor(terminalException: TerminalException): GiftCardOperationFailureReason {
        return when {
            terminalException.cause is GiftCardCreationException ->
                GiftCardOperationFailureReason.GIFT_CARD_CREATION_FAILED

            terminalException.errorCode == TerminalErrorCode.CANCELED ->
                GiftCardOperationFailureReason.MERCHANT_CANCELLED

            else -> terminalException.apiError?.declineCode.toGiftCardOperationFailureReason()
                ?: GiftCardOperationFailureReason.UNKNOWN
        }
    }

    private fun serverErrorCodeFor(terminalException: TerminalException): String? {
        // The cause chain is searched only when the top-level exception has no decline code. If
        // the nearest nested TerminalException also has none, the result is null.
        return terminalException.apiError?.declineCode ?: terminalExceptionCauseFor(
            terminalException.cause
        )?.apiError?.declineCode
    }

    /**
     * Walks cause by cause and returns the first TerminalException it finds, or null when the
     * chain ends. The search starts at the given cause, not at the outer exception.
     */
    private fun terminalExceptionCauseFor(cause: Throwable?): TerminalException? {
        return when {
            cause == null -> null
            cause is TerminalException -> cause
            else -> terminalExceptionCauseFor(cause = cause.cause)
        }
    }

    /**
     * A null code is never unknown. A non-null code is unknown when it has no failure-reason
     * mapping.
     */
    private fun String?.isUnknownGiftCardServerErrorCode() =
        this != null && this.toGiftCardOperationFailureReason() == null

    /**
     * These are the tag keys shared by every counter and timer call in this class.
     */
    private companion object {
        const val GIFT_CARD_OPERATION_TYPE_TAG = "GiftCardOperationType"
        const val GIFT_CARD_BRAND_TAG = "GiftCardBrand"

        const val FAILURE_REASON_TAG = "FailureReason"
        const val SERVER_ERROR_CODE_TAG = "ServerErrorCode"

        const val TERMINAL_EXCEPTION_CODE_TAG = "TerminalExceptionCode"
        const val TERMINAL_EXCEPTION_CAUSE_TAG = "TerminalExceptionCause"
        const val UNKNOWN_SERVER_ERROR_CODE_TAG = "UnknownServerErrorCode"
    }
}
