/*
 * Clears both statement error fields, so neither a failure nor a stale-copy notice remains.
 */
package it.ncloud.b2b

internal fun statementPdfReset(model: AppModel) {
    model.statementFailure = null
    model.statementStaleSavedAtText = null
}
