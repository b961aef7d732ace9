package it.ncloud.b2b

/** Client-side identity for one line of a server order. */
sealed interface ServerLineItem {
    /** Identity carried directly by the line. */
    data class Known(val itemSeq: Int, val itemID: String, val itemName: String) : ServerLineItem

    /** A line matched to exactly one catalog article; still a guess, but a confident one. */
    data class Guessed(val itemSeq: Int, val itemID: String, val itemName: String) : ServerLineItem

    /** A line whose code matched [count] catalog articles, so no single one can be named. */
    data class Ambiguous(val count: Int) : ServerLineItem

    /** A line that couldn't be identified at all, left for the user to match. */
    data object Unknown : ServerLineItem
}
