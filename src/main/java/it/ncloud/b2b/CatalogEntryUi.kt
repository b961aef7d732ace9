/*
 * Display record of one catalog entry, with page count and file size.
 */
package it.ncloud.b2b

data class CatalogEntryUi(
    val seq: Int,
    val name: String,
    val category: String,
    val detail: String,
    val pageCount: Int,
    val fileSize: Long,
)
