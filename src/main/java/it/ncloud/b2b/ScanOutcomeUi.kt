package it.ncloud.b2b

/**
 * Outcome of the most recent barcode scan.
 *
 * [seq] makes repeated scans with the same result distinct states rather than collapsing
 * into one.
 */
data class ScanOutcomeUi(
    val kind: Kind,
    /** Sequence number of the outcome. */
    val seq: Long,
    /** Optional user-facing message. */
    val message: String? = null,
) {
    /**
     * Two scans with the same kind differ only by seq, so compare seq to spot a new one.
     */
    enum class Kind { ADDED, NOT_FOUND, NOT_ORDERABLE }
}
