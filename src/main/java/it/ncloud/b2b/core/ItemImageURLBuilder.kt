package it.ncloud.b2b.core

import java.net.URI
import java.util.Locale

/**
 * Builds item image URLs from the company domain. Path:
 * `<domain>/Upload/Item/<company>/<item>/<name>`
 * - thumbnail: `_1.jpg`
 * - full:      `1.jpg`
 */
data class ItemImageURLBuilder(val base: URI, val companySeq: Int) {
    /** Thumbnail URL, with the `_1.jpg` suffix. */
    fun thumbnail(itemSeq: Int): URI = url(itemSeq, "_1.jpg")

    /** Full-size URL: same path as [thumbnail], with the `1.jpg` suffix. */
    fun full(itemSeq: Int): URI = url(itemSeq, "1.jpg")

    private fun url(itemSeq: Int, name: String): URI {
        val company = "%d".format(Locale.ROOT, companySeq)
        val item = "%d".format(Locale.ROOT, itemSeq)
        val domain = base.toString().trimEnd('/')
        return URI("$domain/Upload/Item/$company/$item/$name")
    }

    companion object {
        /**
         * Returns null when no usable static-file domain is found. Prefers
         * GCode=998 over 997 and strips the `/Upload...` suffix to recover the host.
         */
        fun resolve(store: LocalStore, companySeq: Int): ItemImageURLBuilder? {
            val rows = try {
                store.db.query(
                    """
                    SELECT GCode, CodeName FROM Code
                     WHERE GCode IN (997, 998) AND IFNULL(CodeName,'') <> ''
                     ORDER BY (GCode = 998) DESC;
                    """.trimIndent()
                )
            } catch (e: Exception) { emptyList() }

            for (row in rows) {
                var raw = row["CodeName"]?.stringValue ?: continue
                val idx = raw.indexOf("/Upload", ignoreCase = true)
                if (idx >= 0) raw = raw.substring(0, idx)
                val trimmed = raw.trimEnd('/')
                val uri = try { URI(trimmed) } catch (e: Exception) { continue }
                if (uri.host != null) return ItemImageURLBuilder(uri, companySeq)
            }
            return null
        }
    }
}
