package it.ncloud.b2b

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Drop a leftover capture file off the main thread. */
internal suspend fun clearCapturedFile(file: File) = withContext(Dispatchers.IO) {
    // Runs the blocking delete on the IO dispatcher, off the caller's thread.
    deleteCapturedFile(file)
}
