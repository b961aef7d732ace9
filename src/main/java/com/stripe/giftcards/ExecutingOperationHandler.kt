/*
 * Handles entry into EXECUTING_OPERATION by checking the swiped track data first. If the data is
 * usable, it shows processing and then asks the delegate to run the operation with the operation
 * type, brand and load amount. Otherwise it marks a bad swipe and sends the machine back to
 * CONFIGURE_READER.
 */
package com.stripe.giftcards

/**
 * Requests the gift card operation with the swiped encrypted card data, or goes back to
 * configuring the reader when that data is missing
 */
internal class ExecutingOperationHandler(
    eventDelegate: GiftCardEventDelegate
) : GiftCardOperationStateHandler(GiftCardOperationState.EXECUTING_OPERATION, eventDelegate) {

    override fun onEnter(
        current: GiftCardOperationData?,
        from: GiftCardOperationState?,
    ) {
        super.onEnter(current, from)

        // With null data this handler does nothing and the state stays EXECUTING_OPERATION.
        current?.let { data ->
            val trackData = data.encryptedTrackData
            // A blank encryptedTrack2 or ksn is treated the same as having no track data.
            if (
                trackData == null ||
                trackData.encryptedTrack2.isBlank() ||
                trackData.ksn.isBlank()
            ) {
                // Data is written without a callback before the transition, so CONFIGURE_READER is
                // entered with BAD_SWIPE set and the rejected track data cleared. This matches
                // what restartOperation does in the state machine.
                updateDataWithoutCallback(
                    data.copy(
                        isWaitingForCard = false,
                        swipeError = GiftCardSwipeError.BAD_SWIPE,
                        encryptedTrackData = null
                    )
                )
                transitionTo(GiftCardOperationState.CONFIGURE_READER)
                return@let
            }

            eventDelegate.showProcessing(data)
            eventDelegate.requestExecuteOperation(
                trackData,
                data.operationType,
                data.brand,
                data.loadAmount
            )
        }
    }
}
