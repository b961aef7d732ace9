package it.ncloud.b2b

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the bytes of a user-picked image [uri] off the main thread and hands them to [onPick] when there are any. */
suspend fun loadPickedBytes(context: Context, uri: Uri, onPick: (ByteArray) -> Unit) {
    val bytes = withContext(Dispatchers.IO) { pickedBytes(context, uri) }
    // A null result means nothing could be read, and onPick is then never called.
    if (bytes != null) onPick(bytes)
}
