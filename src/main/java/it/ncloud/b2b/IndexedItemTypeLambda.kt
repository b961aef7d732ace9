package it.ncloud.b2b

/** Per-index content type for an indexed lazy list: always none, after reading the item at that index. */
internal class IndexedItemTypeLambda<T : Any>(private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // The read still throws for an index outside items, like the other per-index lambdas.
        items[i]
        return null
    }
}
