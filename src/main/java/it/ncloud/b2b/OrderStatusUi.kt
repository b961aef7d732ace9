/*
 * Declares six order states; DRAFT has ordinal 0 and CONFIRMED ordinal 5.
 */
package it.ncloud.b2b

enum class OrderStatusUi { DRAFT, QUEUED, SENDING, SENT, FAILED, CONFIRMED }
