package it.ncloud.b2b.core

// CatalogLibrary.kt — reads the synced Catalog meta rows. Only catalogs valid as of `today`
// are returned.

/** Catalog meta for UI, valid as of `today` and with a download URL present. */
fun CatalogRepository.catalogs(today: String): List<CatalogEntry> {
    // IFNULL gives every column a non-null default, so a missing FileSize reads as 0 and a missing
    // FileUrl as an empty string.
    val sql = """
        SELECT Seq,
               IFNULL(CatalogName,'')  AS CatalogName,
               IFNULL(Category,'')     AS Category,
               IFNULL(Description,'')  AS Description,
               IFNULL(Version,'')      AS Version,
               IFNULL(FileUrl,'')      AS FileUrl,
               IFNULL(FileName,'')     AS FileName,
               IFNULL(FileSize,0)      AS FileSize,
               IFNULL(PageCount,0)     AS PageCount,
               IFNULL(EDate,'')        AS EDate
          FROM Catalog
         ORDER BY Category COLLATE NOCASE, OrderSeq, CatalogName COLLATE NOCASE;
        """.trimIndent()
    val out = ArrayList<CatalogEntry>()
    for (r in db.query(sql)) {
        val c = CatalogEntry(
            r["Seq"]?.intValue ?: 0,
            r["CatalogName"]?.stringValue ?: "",
            r["Category"]?.stringValue ?: "",
            r["Description"]?.stringValue ?: "",
            r["Version"]?.stringValue ?: "",
            r["FileUrl"]?.stringValue ?: "",
            r["FileName"]?.stringValue ?: "",
            r["FileSize"]?.intValue?.toLong() ?: 0L,
            r["PageCount"]?.intValue ?: 0,
            r["EDate"]?.stringValue ?: "",
        )
        // Rows with an empty or NULL FileUrl are dropped before the date check, so a valid catalog
        // without a URL never shows.
        if (c.fileUrl.isNotEmpty() && c.isValid(today)) out.add(c)
    }
    return out
}
