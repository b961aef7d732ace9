/*
 * Sorts records by local sequence, highest first, with a null sequence counted as zero.
 */
package it.ncloud.b2b

internal class LocalSeqDescComparator : Comparator<OrderRecordUi> {
    override fun compare(o1: OrderRecordUi, o2: OrderRecordUi): Int {
        return compareValues((o2.localSeq) ?: 0, (o1.localSeq) ?: 0)
    }
}
