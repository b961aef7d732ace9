@file:JvmName("DatabaseKt")

package it.ncloud.b2b.core

fun sqlText(value: String): SQLValue = SQLValue.Text(value)

/**
 * SQLValue.Int holds a Long, so Int values are widened.
 */
fun sqlInt(value: Int): SQLValue = SQLValue.Int(value.toLong())

fun sqlInt(value: Long): SQLValue = SQLValue.Int(value)

fun sqlReal(value: Double): SQLValue = SQLValue.Real(value)
