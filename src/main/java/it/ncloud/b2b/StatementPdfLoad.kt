package it.ncloud.b2b

import java.io.File

/**
 * Result of loading the statement PDF.
 */
internal data class StatementPdfLoad(
    val file: File? = null,
    val failure: String? = null,
    val savedAtText: String? = null,
)
