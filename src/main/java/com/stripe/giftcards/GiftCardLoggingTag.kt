package com.stripe.giftcards

// The served jar has this in LoggingKt, but Kotlin cannot see its top-level declarations.
/** The tag that every gift card operation log line carries. */
internal val GIFT_CARD_LOGGING_TAG: Pair<String, String> = "TAG" to "GIFT_CARD_OPERATION"
