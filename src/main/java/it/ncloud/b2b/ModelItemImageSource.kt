package it.ncloud.b2b

/**
 * Image loading routed through [AppModel]: delegates to the shared
 * [AppModel.imageData].
 */
internal class ModelItemImageSource(private val model: AppModel) : ItemImageSource {
    /**
     * This passes cachedOnly = false. cachedData makes the same call with cachedOnly = true.
     */
    override suspend fun data(itemSeq: Int, full: Boolean): ByteArray? =
        model.imageData(itemSeq, full, cachedOnly = false)

    // Same as data, with the cache-only flag set.
    override suspend fun cachedData(itemSeq: Int, full: Boolean): ByteArray? =
        model.imageData(itemSeq, full, cachedOnly = true)
}
