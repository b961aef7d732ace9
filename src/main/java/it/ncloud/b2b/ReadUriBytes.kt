package it.ncloud.b2b

import android.content.Context
import android.net.Uri

/** Read raw bytes from a URI through the content resolver. */
internal fun readUriBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // A null stream or any thrown error yields null; use closes the stream.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
