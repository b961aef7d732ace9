/*
 * Lists a customer's ship-to choices, with the chosen one identified by addrSeq, or null.
 */
package it.ncloud.b2b

data class ShipToState(
    val customerName: String,
    val options: List<ShipToUi>,
    val selectedAddrSeq: Int?,
)
