/*
 * Reorder state: an optional pending order, a working flag and an optional result.
 */
package it.ncloud.b2b

data class ReorderState(
    val pending: OrderUi? = null,
    val working: Boolean = false,
    val result: ReorderResultUi? = null,
)
