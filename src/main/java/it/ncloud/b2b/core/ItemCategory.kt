package it.ncloud.b2b.core

/**
 * A product category, stored as a flat row. `parentID`/`level`/`orderSeq` allow rebuilding
 * the category tree.
 */
data class ItemCategory(
    val categoryID: String,
    val name: String,
    val parentID: String,
    val level: Int,
    val orderSeq: Int,
) {

    /** Identifier of the category; same as [categoryID]. */
    val id: String get() = categoryID
}
