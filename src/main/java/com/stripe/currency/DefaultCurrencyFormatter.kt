package com.stripe.currency

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats currency input amounts as a string
 */
class DefaultCurrencyFormatter : CurrencyFormatter {

    /**
     * Format a currency with its symbol
     */
    override fun format(
        amount: Long,
        currency: CurrencyCode,
        locale: Locale?
    ): String {
        return format(amount, currency.name, currency.minorUnit, locale)
    }

    /**
     * Format a currency without its symbol
     */
    fun formatWithoutSymbol(
        amount: Long,
        currency: CurrencyCode,
        locale: Locale? = null
    ): String {
        // A negative minor unit is treated as zero decimals, so movePointLeft never shifts the
        // point to the right.
        val minorUnit = if (currency.minorUnit < 0) 0 else currency.minorUnit
        // For example, amount 1234 with minor unit 2 gives 12.34, and with minor unit 0 it stays
        // 1234.
        val bigDecimalValue = BigDecimal.valueOf(amount).movePointLeft(minorUnit)
        // The sign is added by hand and the absolute value is formatted, so negatives always show
        // a leading "-" and never the locale's own negative pattern.
        val amountSign = if (bigDecimalValue.signum() == -1) "-" else ""
        val numberFormat = locale?.let { NumberFormat.getNumberInstance(locale) } ?: NumberFormat.getNumberInstance()
        numberFormat.apply {
            minimumFractionDigits = minorUnit
            maximumFractionDigits = minorUnit
        }
        return "$amountSign${numberFormat.format(bigDecimalValue.abs())}"
    }

    /**
     * Format a currency with its symbol using the provided code and exponent
     */
    private fun format(
        amount: Long,
        currencyCode: String,
        decimals: Int,
        locale: Locale? = null
    ): String {
        val minorUnit = if (decimals < 0) 0 else decimals
        val bigDecimalValue = BigDecimal.valueOf(amount).movePointLeft(minorUnit)
        val amountSign = if (bigDecimalValue.signum() == -1) "-" else ""

        return try {
            val numberFormat = locale?.let { NumberFormat.getCurrencyInstance(it) } ?: NumberFormat.getCurrencyInstance()
            numberFormat.apply {
                // Currency.getInstance throws IllegalArgumentException for a code it does not
                // recognise, which leads to the plain "CODE amount" fallback below.
                currency = Currency.getInstance(currencyCode)
                // Setting both limits to the minor unit fixes the decimals, overriding the
                // currency's default fraction digits.
                minimumFractionDigits = minorUnit
                maximumFractionDigits = minorUnit
            }
            "$amountSign${numberFormat.format(bigDecimalValue.abs())}"
        } catch (e: IllegalArgumentException) {
            // The currency code isn't supported, so just return
            // the string of the amount along with the upper-cased currency code.
            val upperCaseCurrencyCode = currencyCode.uppercase(Locale.ROOT)
            "$amountSign$upperCaseCurrencyCode ${bigDecimalValue.abs()}"
        }
    }
}
