package it.ncloud.b2b.core

import java.math.BigDecimal
import java.math.RoundingMode

/** Reads stored or served decimal text; blank, null or non-numeric text gives ZERO. */
fun decimalOf(text: String?): BigDecimal = text?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO

/** Rounds half up to [scale] places: 1.005 at 2 gives 1.01. */
fun rounded(value: BigDecimal, scale: Int): BigDecimal = value.setScale(scale, RoundingMode.HALF_UP)

/** Equal by value, whatever the scale: 1.0 and 1.00 are the same number. */
fun sameNumber(a: BigDecimal, b: BigDecimal): Boolean = a.compareTo(b) == 0

/** A hash that agrees with [sameNumber]. */
fun numberHash(value: BigDecimal): Int = value.stripTrailingZeros().hashCode()

/** Money text with two decimals: 12.5 gives "12.50". */
fun getMoneyString(value: BigDecimal): String = rounded(value, 2).toPlainString()

@get:JvmName("moneyStringOf")
val BigDecimal.moneyString: String get() = getMoneyString(this)

@JvmName("moneyStringOfReceiver")
fun BigDecimal.getMoneyString(): String = getMoneyString(this)

/** Quantity text without trailing zeros: 10.00 gives "10". */
val BigDecimal.quantityText: String get() = stripTrailingZeros().toPlainString()
