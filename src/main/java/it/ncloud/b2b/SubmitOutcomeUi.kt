package it.ncloud.b2b

/**
 * Outcome of submitting an order, as shown in the UI: queued, sent or rejected.
 */
sealed interface SubmitOutcomeUi {
    /**
     * Queued identifies the order by a sequence number, Sent by an ID string.
     */
    data class Queued(val orderSeq: Int, val reason: String) : SubmitOutcomeUi
    data class Sent(val orderID: String) : SubmitOutcomeUi
    data class Rejected(val message: String) : SubmitOutcomeUi
}
