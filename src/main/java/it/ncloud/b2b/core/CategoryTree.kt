package it.ncloud.b2b.core

// CategoryTree.kt — read queries for the synced ItemCategory master. Categories reference a
// parent by `CategoryAssemblyID`; roots have Lvl = 1.

fun CatalogRepository.rootCategories(): List<ItemCategory> = categories("Lvl = 1", emptyList())

/**
 * Both sides are trimmed and compared case-insensitively, so " ab " finds children whose parent is
 * stored as "AB".
 */
fun CatalogRepository.childCategories(parentID: String): List<ItemCategory> =
    categories("TRIM(IFNULL(CategoryAssemblyID,'')) = ? COLLATE NOCASE",
        listOf(sqlText(parentID.trim())))

/**
 * `clause` is placed into the SQL text as is; only the values in `args` are bound as parameters.
 */
private fun CatalogRepository.categories(clause: String, args: List<SQLValue>): List<ItemCategory> {
    // Inactive categories never appear, and siblings sort by OrderSeq, then by name regardless of
    // case.
    val sql = """
        SELECT IFNULL(CategoryID,'')         AS CategoryID,
               IFNULL(CategoryName,'')       AS CategoryName,
               TRIM(IFNULL(CategoryAssemblyID,'')) AS ParentID,
               IFNULL(Lvl,0)                 AS Lvl,
               IFNULL(OrderSeq,0)            AS OrderSeq
          FROM ItemCategory
         WHERE IFNULL(Inactive,0) = 0 AND $clause
         ORDER BY OrderSeq, CategoryName COLLATE NOCASE;
        """
    val out = ArrayList<ItemCategory>()
    for (r in db.query(sql, args)) {
        val id = r["CategoryID"]?.stringValue ?: ""
        // A row without a CategoryID is skipped, because the ID is what children reference as
        // their parent.
        if (id.isEmpty()) continue
        out.add(
            ItemCategory(
                id,
                (r["CategoryName"]?.stringValue ?: "").ifEmpty { id },
                r["ParentID"]?.stringValue ?: "",
                r["Lvl"]?.intValue ?: 0,
                r["OrderSeq"]?.intValue ?: 0,
            ),
        )
    }
    return out
}

/** Everything in one category: its sub-categories and the articles standing directly in it.
 *  Passing null reads the root level, so a browsing screen is a single call. */
fun CatalogRepository.contents(category: String?, today: String): CategoryContents = CategoryContents(
    children = category?.let { childCategories(it) } ?: rootCategories(),
    items = category?.let { items(it, today) } ?: emptyList(),
)

/** Styles that landed under no category of the tree. */
fun CatalogRepository.orphanStyles(today: String): List<String> {
    // A style counts as an orphan when no active category has a CategoryID equal to it, ignoring
    // case.
    val sql = """
        SELECT DISTINCT IFNULL(i.Style,'') AS Style
          FROM Item i
         WHERE i.IsActive = 1 AND IFNULL(i.Style,'') <> ''
           AND NOT EXISTS (
                 SELECT 1 FROM ItemCategory c
                  WHERE IFNULL(c.Inactive,0) = 0
                    AND c.CategoryID = i.Style COLLATE NOCASE)
         ORDER BY Style;
        """
    return db.query(sql).mapNotNull { it["Style"]?.stringValue }
}
