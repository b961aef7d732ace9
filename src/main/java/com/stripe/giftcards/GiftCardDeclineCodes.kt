package com.stripe.giftcards

// The served jar has this in GiftCardOperationResultKt, but Kotlin cannot see its top-level functions.

/** The failure reason of a server decline code, or null for no code or a code with no reason. */
internal fun String?.toGiftCardOperationFailureReason(): GiftCardOperationFailureReason? =
    when (this) {
        "expired_card" -> GiftCardOperationFailureReason.CARD_EXPIRED
        "card_already_activated" -> GiftCardOperationFailureReason.CARD_ALREADY_ACTIVATED
        "invalid_account" -> GiftCardOperationFailureReason.CARD_NOT_ACTIVATED
        "insufficient_funds" -> GiftCardOperationFailureReason.INSUFFICIENT_BALANCE
        "generic_decline", "partner_generic_decline", "transaction_not_allowed", "do_not_honor" ->
            GiftCardOperationFailureReason.GENERIC_DECLINE
        "try_again_later" -> GiftCardOperationFailureReason.TRY_AGAIN_LATER
        "online_or_offline_pin_required" -> GiftCardOperationFailureReason.PIN_REQUIRED
        "invalid_pin" -> GiftCardOperationFailureReason.INVALID_PIN
        else -> null
    }
