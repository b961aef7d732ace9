package it.ncloud.b2b

/** Per-index key for a lazy list: the key of the item at that index. */
internal class ItemKeyLambda<T : Any>(
    private val key: (T) -> Any, 
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Compose lazy lists need these keys to be unique across items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
