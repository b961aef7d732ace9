/*
 * Four payment methods a user can pick: card, tap, ACH or check.
 */
package it.ncloud.b2b

enum class PaymentMethodChoice { CARD, TAP, ACH, CHECK }
