/*
 * One selectable ship-to entry, keyed by addrSeq, with a name and a single address line.
 */
package it.ncloud.b2b

data class ShipToUi(
    val addrSeq: Int,
    val name: String,
    val addressLine: String,
)
