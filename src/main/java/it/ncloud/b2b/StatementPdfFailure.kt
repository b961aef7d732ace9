/*
 * Records a failed statement PDF load on the model, setting exactly one of statementFailure or
 * statementStaleSavedAtText and clearing the other.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.StatementAPI
import java.io.File
import java.util.Date

internal fun statementPdfFailure(
    cached: File?,
    cachedAt: Date?,
    model: AppModel,
    language: String,
    e: Exception,
) {
    when {
        // A cached copy is shown as stale instead of reporting the failure.
        cached != null && cachedAt != null -> {
            model.statementFailure = null
            model.statementStaleSavedAtText = shortDateTimeText(cachedAt, language)
        }
        else -> {
            model.statementStaleSavedAtText = null
            // A NotPDF error gets its own message, and every other exception maps to the generic
            // failure text.
            model.statementFailure = when (e) {
                is StatementAPI.StatementError.NotPDF -> L.statement.notPdf
                else -> L.statement.failed
            }
        }
    }
}
