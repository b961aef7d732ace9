package it.ncloud.b2b.core

/** The contents of one opened category: its sub-categories plus the articles directly in it. */
data class CategoryContents(
    val children: List<ItemCategory> = emptyList(),
    val items: List<CatalogItem> = emptyList(),
) {
    /**
     * True only when there are neither sub-categories nor articles.
     */
    val isEmpty: Boolean get() = children.isEmpty() && items.isEmpty()
}
