package it.ncloud.b2b

import java.math.BigDecimal

/** One priced line of a server order. */
data class ServerLineUi(
    val qty: BigDecimal,
    val price: BigDecimal,
    val amount: BigDecimal,
    /** The server identified the article on this line. */
    val identifiedByServer: Boolean = false,
    /** Client-side identity of the line; [ServerLineItem.Unknown] when none is known. */
    val item: ServerLineItem = ServerLineItem.Unknown,
)
