package it.ncloud.b2b

/** Per-index content type for a lazy list: the content type of the item at that index. */
internal class ItemContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?, 
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * A null result is allowed and groups the item with other untyped items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
