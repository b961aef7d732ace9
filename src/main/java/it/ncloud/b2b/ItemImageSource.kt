package it.ncloud.b2b

// Supplies item image bytes; `cachedData` reads only what is already stored, `data` may load it.
interface ItemImageSource {
    /**
     * Both may return null, meaning no bytes were available for that item.
     */
    suspend fun cachedData(itemSeq: Int, full: Boolean): ByteArray?
    suspend fun data(itemSeq: Int, full: Boolean): ByteArray?
}
