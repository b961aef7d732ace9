/*
 * Drives a gift card operation through handler-backed states, starting at EMPTY and moving to
 * CONFIGURE_READER when an operation starts. Reader and card events mostly update the shared
 * GiftCardOperationData instead of changing state. The only transitions made here are to EMPTY on
 * creation and reset, and to CONFIGURE_READER on start and after a bad swipe. Most event methods
 * return early unless isActive, which is true whenever the state is not EMPTY. Every state change
 * is logged with its reason and operation type.
 */
package com.stripe.giftcards

import com.stripe.currency.Amount
import com.stripe.logging.terminal.log.SimpleLogger
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import com.stripe.statemachine.StateMachine

internal class DefaultGiftCardOperationStateMachine(
    emptyHandler: EmptyHandler,
    configureReaderHandler: ConfigureReaderHandler,
    awaitingCardSwipeHandler: AwaitingCardSwipeHandler,
    executingOperationHandler: ExecutingOperationHandler,
    finishedHandler: FinishedHandler,
    private val logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult>
) : StateMachine<GiftCardOperationState, GiftCardOperationData>(),
    GiftCardOperationStateMachine {

    /**
     * Handlers are registered before the first transition, so EMPTY is entered with its handler
     * already in place.
     */
    init {
        registerHandlers(
            emptyHandler,
            configureReaderHandler,
            awaitingCardSwipeHandler,
            executingOperationHandler,
            finishedHandler
        )
        transitionTo(GiftCardOperationState.EMPTY)
    }

    /**
     * Both from and data are nullable, so each is logged through a safe call.
     */
    override fun onStateChanging(
        to: GiftCardOperationState,
        from: GiftCardOperationState?,
        data: GiftCardOperationData?,
        reason: String?
    ) {
        logger.i(
            "onStateChanged: ${from?.name} -> ${to.name}: $reason",
            GIFT_CARD_LOGGING_TAG,
            "from" to from?.name,
            "to" to to.name,
            "reason" to reason,
            "operationType" to data?.operationType
        )
    }

    /**
     * Returns to EMPTY from any state, which makes isActive false; the stored data is not cleared
     * here.
     */
    override fun reset() {
        transitionTo(GiftCardOperationState.EMPTY)
    }

    override fun startOperation(
        operationType: GiftCardOperationType,
        brand: GiftCardBrand,
        amount: Amount?
    ) {
        // A second start while not EMPTY is dropped with a warning instead of replacing the
        // running operation's data.
        if (isActive) {
            logger.w(
                "Ignoring gift card operation start while state machine is active",
                GIFT_CARD_LOGGING_TAG,
                "state" to getState()?.name,
                "operationType" to operationType
            )
            return
        }

        logger.i(
            "Starting gift card operation state machine",
            GIFT_CARD_LOGGING_TAG,
            "operationType" to operationType,
            "hasAmount" to (amount != null)
        )

        // A new data object replaces the old one before the transition, so CONFIGURE_READER is
        // entered with this operation's type, brand and amount.
        updateData(
            GiftCardOperationData(
                operationType = operationType,
                brand = brand,
                loadAmount = amount
            )
        )
        transitionTo(GiftCardOperationState.CONFIGURE_READER)
    }

    override fun onWaitingForCardSwipe() {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        // The waiting flag is set only while configuring the reader; in any other state this call
        // has no effect.
        if (getState() == GiftCardOperationState.CONFIGURE_READER) {
            logger.i(
                "Gift card operation waiting for card swipe",
                GIFT_CARD_LOGGING_TAG,
                "operationType" to data.operationType
            )
            updateData(data.copy(isWaitingForCard = true))
        }
    }

    override fun onMagStripeSwipe(encryptedTrackData: GiftCardCollectionData.EncryptedTrackData) {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        logger.i(
            "Gift card operation received magstripe swipe",
            GIFT_CARD_LOGGING_TAG,
            "operationType" to data.operationType
        )

        // Stores the track data and clears any earlier swipe error; no transition happens here.
        updateData(
            data.copy(
                isWaitingForCard = false,
                swipeError = null,
                encryptedTrackData = encryptedTrackData
            )
        )
    }

    // The served receiver also reports manual card entry; this machine has no manual-entry states
    // (it registers five handlers), so those events change nothing.
    override fun onManualEntryRequested() {}

    override fun onGiftCardNumberEntered(number: String) {}

    override fun onGiftCardPinEntered(pin: String?) {}

    override fun onOperationComplete(result: GiftCardOperationResult) {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        logger.i(
            "Gift card operation completed",
            GIFT_CARD_LOGGING_TAG,
            "operationType" to data.operationType,
            "result" to result
        )

        updateData(data.copy(operationResult = result))
    }

    /**
     * The warning is logged even when inactive, in which case failAt does nothing.
     */
    override fun onSwipeTimeout() {
        logger.w(
            "Gift card operation swipe timed out",
            GIFT_CARD_LOGGING_TAG,
            "state" to getState()?.name,
            "operationType" to getData()?.operationType
        )
        failAt(GiftCardOperationFailureReason.SWIPE_TIMEOUT)
    }

    override fun onSwipeError(error: GiftCardSwipeError) {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        // TRY_AGAIN keeps the current state and only drops the rejected track data, while
        // BAD_SWIPE restarts from reader configuration.
        when (error) {
            GiftCardSwipeError.TRY_AGAIN -> {
                // A TRY_AGAIN outside AWAITING_CARD_SWIPE is ignored. For example, one arriving
                // during EXECUTING_OPERATION leaves the data unchanged.
                if (getState() != GiftCardOperationState.AWAITING_CARD_SWIPE) {
                    return
                }
                updateData(
                    data.copy(
                        isWaitingForCard = true,
                        swipeError = error,
                        encryptedTrackData = null
                    )
                )
            }
            GiftCardSwipeError.BAD_SWIPE -> {
                logger.w(
                    "Gift card operation swipe failed",
                    GIFT_CARD_LOGGING_TAG,
                    "state" to getState()?.name,
                    "operationType" to data.operationType
                )
                restartOperation()
            }
        }
    }

    override fun onDeviceFailure() {
        logger.w(
            "Gift card operation device failure",
            GIFT_CARD_LOGGING_TAG,
            "state" to getState()?.name,
            "operationType" to getData()?.operationType
        )
        failAt(GiftCardOperationFailureReason.DEVICE_FAILURE)
    }

    override fun notifyMerchantCancel() {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        // Repeated merchant cancels are dropped, so only the first one is logged and stored.
        if (data.isMerchantCancelled) {
            return
        }

        logger.i(
            "Gift card operation merchant cancelled",
            GIFT_CARD_LOGGING_TAG,
            "state" to getState()?.name,
            "operationType" to data.operationType
        )
        updateData(
            data.copy(
                isWaitingForCard = false,
                isMerchantCancelled = true
            )
        )
    }

    /**
     * Unlike merchant cancel, this records a Failure result directly and is not deduplicated. The
     * state itself is left as it is.
     */
    override fun notifyHardwareCancel() {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        logger.i(
            "Gift card operation hardware cancelled",
            GIFT_CARD_LOGGING_TAG,
            "state" to getState()?.name,
            "operationType" to data.operationType
        )
        // isActive is also true when getState() is null, and in that case EMPTY is recorded as the
        // failed state.
        val failedAtState = getState() ?: GiftCardOperationState.EMPTY
        updateData(
            data.copy(
                isWaitingForCard = false,
                operationResult = GiftCardOperationResult.Failure(
                    reason = GiftCardOperationFailureReason.HARDWARE_CANCELLED,
                    failedAtState = failedAtState,
                    operationType = data.operationType
                )
            )
        )
    }

    /**
     * A null state counts as active, because null is not EMPTY.
     */
    override val isActive: Boolean get() = getState() != GiftCardOperationState.EMPTY

    /**
     * Used only for BAD_SWIPE. It marks the swipe error, drops the track data and loops back. For
     * example, BAD_SWIPE in AWAITING_CARD_SWIPE leads to CONFIGURE_READER with encryptedTrackData
     * null.
     */
    private fun restartOperation() {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        logger.i(
            "Restarting gift card operation after swipe failure",
            GIFT_CARD_LOGGING_TAG,
            "operationType" to data.operationType
        )
        updateData(
            data.copy(
                isWaitingForCard = false,
                swipeError = GiftCardSwipeError.BAD_SWIPE,
                encryptedTrackData = null
            )
        )
        transitionTo(GiftCardOperationState.CONFIGURE_READER)
    }

    /**
     * Shared by swipe timeout and device failure. It stores a Failure naming the given reason and
     * the state it happened in, without transitioning.
     */
    private fun failAt(reason: GiftCardOperationFailureReason) {
        if (!isActive) {
            return
        }

        val data = getData() ?: return
        val failedAtState = getState() ?: GiftCardOperationState.EMPTY
        logger.w(
            "Failing gift card operation",
            GIFT_CARD_LOGGING_TAG,
            "reason" to reason,
            "failedAtState" to failedAtState,
            "operationType" to data.operationType
        )
        updateData(
            data.copy(
                isWaitingForCard = false,
                operationResult = GiftCardOperationResult.Failure(
                    reason = reason,
                    failedAtState = failedAtState,
                    operationType = data.operationType
                )
            )
        )
    }

    private fun registerHandlers(
        emptyHandler: EmptyHandler,
        configureReaderHandler: ConfigureReaderHandler,
        awaitingCardSwipeHandler: AwaitingCardSwipeHandler,
        executingOperationHandler: ExecutingOperationHandler,
        finishedHandler: FinishedHandler
    ) {
        emptyHandler.register(this)
        configureReaderHandler.register(this)
        awaitingCardSwipeHandler.register(this)
        executingOperationHandler.register(this)
        finishedHandler.register(this)
    }
}
