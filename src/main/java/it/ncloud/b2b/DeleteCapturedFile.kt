package it.ncloud.b2b

import java.io.File

/** Delete a temporary capture file, swallowing failures. */
internal fun deleteCapturedFile(file: File) {
    // A failed or throwing delete is ignored, and callers learn nothing.
    runCatching { file.delete() }
}
