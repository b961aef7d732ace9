package it.ncloud.b2b

import it.ncloud.b2b.core.StatementAPI

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the statement PDF. On failure, falls back to the cached PDF and its timestamp
 *  and reports the error on the main thread. */
suspend fun AppModel.statementPDF(api: StatementAPI, language: String): File? {
    // Only a failed fetch triggers the fallback; a successful fetch never touches the cache.
    return try {
        val file = api.fetch()
        withContext(Dispatchers.Main) { statementPdfReset(this@statementPDF) }
        file
    } catch (e: Exception) {
        // A failing cache read yields null rather than replacing the fetch error, so the caller
        // may get null.
        val cached = runCatching { api.cached() }.getOrNull()
        val at = runCatching { api.cachedAt() }.getOrNull()
        withContext(Dispatchers.Main) { statementPdfFailure(cached, at, this@statementPDF, language, e) }
        cached
    }
}
