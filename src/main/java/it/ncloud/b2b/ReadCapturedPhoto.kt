package it.ncloud.b2b

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the captured file's bytes off the main thread, then deliver them. */
internal suspend fun readCapturedPhoto(onPick: (ByteArray) -> Unit, file: File) =
    withContext(Dispatchers.IO) { readBytesAndDelete(file) }?.let(onPick).let { }
