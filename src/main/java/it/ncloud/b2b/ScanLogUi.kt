/*
 * Holds one scan-log row: the scanned code, matched item, quantity added and source.
 */
package it.ncloud.b2b

data class ScanLogUi(val id: Long, val code: String, val itemSeq: Int, val itemName: String, val addedQty: Int, val source: String)
