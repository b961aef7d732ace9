/*
 * Maps stored integer codes, which skip some values, to order states; only DRAFT allows edits.
 */
package it.ncloud.b2b.core

enum class OrderStatus(val rawValue: Int) {
    DRAFT(0),
    QUEUED(1),
    SENDING(4),
    SENT(5),
    FAILED(8),
    CONFIRMED(9);

    val isEditable: Boolean get() = this == DRAFT
    val isTerminal: Boolean get() = this == SENT || this == CONFIRMED || this == FAILED

    companion object {
        /**
         * Returns null for a code with no matching state, such as 2.
         */
        fun of(raw: Int): OrderStatus? = entries.firstOrNull { it.rawValue == raw }
    }
}
