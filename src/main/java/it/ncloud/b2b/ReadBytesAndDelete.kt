package it.ncloud.b2b

import java.io.File

/** Read the captured bytes and delete the file in one blocking step (run on Dispatchers.IO). */
internal fun readBytesAndDelete(file: File): ByteArray? = runCatching { file.readBytes() }
    .getOrNull().also { runCatching { file.delete() } }
