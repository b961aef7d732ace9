package it.ncloud.b2b

/** Tap-to-pay flags. */
object TapToPay {
    /**
     * A compile-time constant, so each read is inlined where it is used.
     */
    const val buildSupportsTapToPay: Boolean = false

    /** Whether tap-to-pay is offered; always true. */
    fun isOffered(): Boolean = true
}
