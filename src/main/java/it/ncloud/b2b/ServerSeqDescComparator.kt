/*
 * Sorts records highest first by server sequence, falling back to local sequence and then to zero.
 */
package it.ncloud.b2b

internal class ServerSeqDescComparator : Comparator<OrderRecordUi> {
    override fun compare(o1: OrderRecordUi, o2: OrderRecordUi): Int {
        return compareValues(
            o2.serverOrderSeq ?: o2.localSeq ?: 0,
            o1.serverOrderSeq ?: o1.localSeq ?: 0,
        )
    }
}
