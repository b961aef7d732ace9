/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package it.ncloud.b2b

private class CatalogSearchItemKey(
    private val key: (Int, CatalogItemUi) -> Any,
    private val items: List<CatalogItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
