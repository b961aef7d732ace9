package it.ncloud.b2b.core

/**
 * Una voce del catalogo.
 */
data class CatalogEntry(
    val seq: Int,
    val name: String,
    val category: String,
    val detail: String,
    val version: String,
    val fileUrl: String,
    val fileName: String,
    val fileSize: Long,
    val pageCount: Int,
    val expiresOn: String,   // data di scadenza, "" = nessuna scadenza
) {
    /**
     * Always equals seq; as a body property it is left out of equals, hashCode, copy and toString.
     */
    val id: Int get() = seq

    /** Valido oggi? Il confronto lessicografico va bene con il formato ISO "YYYY-MM-DD". */
    fun isValid(today: String): Boolean = expiresOn.isEmpty() || expiresOn >= today
}
