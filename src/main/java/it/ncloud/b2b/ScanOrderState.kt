package it.ncloud.b2b

/** State of the scan screen. */
data class ScanOrderState(
    val manualCode: String,
    val log: List<ScanLogUi>,
    val cartQty: Int,
    val cameraError: String?,
    /** Last scan result; null if nothing was scanned yet. */
    val lastOutcome: ScanOutcomeUi?,
    val onManualCodeChange: (String) -> Unit,
) {
    /**
     * Both zero and any negative quantity count as an empty cart.
     */
    fun isCartEmpty(): Boolean = cartQty <= 0
}
