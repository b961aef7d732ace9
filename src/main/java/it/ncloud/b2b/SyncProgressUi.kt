package it.ncloud.b2b

/** Sync progress as shown in the UI: items done out of the total. */
data class SyncProgressUi(val done: Int, val total: Int)
