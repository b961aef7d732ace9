/*
 * Holds one price code record whose optional text fields may be null and whose p1 defaults to zero
 * when omitted.
 */
package it.ncloud.b2b.core

import java.math.BigDecimal

data class PriceCodeRow(
  val seq: Int,
  val code: String,
  val codeName: String?,
  val sDate: String?,
  val eDate: String?,
  val p1: BigDecimal = BigDecimal.ZERO,
)
