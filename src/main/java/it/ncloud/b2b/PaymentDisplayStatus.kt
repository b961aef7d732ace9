/*
 * Five states in which a payment can be shown, from pending to refunded.
 */
package it.ncloud.b2b

enum class PaymentDisplayStatus { PENDING, PAID, FAILED, CHECK_SENT, REFUNDED }
