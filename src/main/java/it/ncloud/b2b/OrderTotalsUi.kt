/*
 * Groups subtotal, tax and total; equality uses BigDecimal.equals, so 1.0 and 1.00 differ.
 */
package it.ncloud.b2b

import java.math.BigDecimal

data class OrderTotalsUi(val subtotal: BigDecimal, val tax: BigDecimal, val total: BigDecimal)
