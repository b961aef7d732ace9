package it.ncloud.b2b

/** Per-index key for an indexed lazy list: the key of the index and the item at it. */
internal class IndexedItemKeyLambda<T : Any>(
    private val key: (Int, T) -> Any, 
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * The index is part of the key, so equal items at different indices get different keys.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
