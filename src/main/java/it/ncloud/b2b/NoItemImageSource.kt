/*
 * Item image source whose lookups, fresh or cached, always return null.
 */
package it.ncloud.b2b

object NoItemImageSource : ItemImageSource {
    override suspend fun data(itemSeq: Int, full: Boolean): ByteArray? = null
    override suspend fun cachedData(itemSeq: Int, full: Boolean): ByteArray? = null
}
