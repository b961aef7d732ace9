/*
 * Outcome of a reorder; isEmpty looks only at added and ignores any skipped entries.
 */
package it.ncloud.b2b

data class ReorderResultUi(
    val added: Int = 0,
    val skipped: List<String> = emptyList(),
) {
    val isEmpty: Boolean get() = added == 0
}
