package it.ncloud.b2b

private class CatalogItemContentType(
    private val items: List<CatalogItemUi>,
) : (Int) -> Any? {
    // The item is read for the index check only; no content type is set.
    override fun invoke(index: Int): Any? {
        // An index past the list throws here, as in the key and span lambdas.
        items[index]
        return null
    }
}
