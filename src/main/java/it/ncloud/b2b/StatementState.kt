/*
 * Statement screen status: loading, file presence, failure text, stale-copy flag and saved-at
 * text.
 */
package it.ncloud.b2b

data class StatementState(
    val isLoading: Boolean = false,
    val hasFile: Boolean = false,
    val failure: String? = null,
    val isStaleCopy: Boolean = false,
    val savedAtText: String? = null,
)
