package it.ncloud.b2b.core

import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Cache di immagini articolo, in RAM con spillover su disco.
 *
 * Doppio livello:
 *  - RAM (ByteLRUCache), limitata a `memoryCountLimit` voci.
 *  - Disco (`directory`): un file per URL, sopravvive ai riavvii.
 *
 * I download concorrenti per lo stesso URL sono condivisi (single-flight).
 * I fetch falliti non vengono memorizzati.
 *
 * Uso tipico:
 *  - `data(url)` per un'immagine singola.
 *  - `prefetch(urls)` per riscaldare la cache su un gruppo di articoli.
 */
class ItemImageStore(
    private val directory: File,
    private val fetcher: ImageFetcher = HttpImageFetcher(),
    memoryCountLimit: Int = 200,
) {
    private val memory = ByteLRUCache(memoryCountLimit)
    private val inFlight = ConcurrentHashMap<String, Deferred<ByteArray?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializza le chiamate a onProgress dei worker di prefetch.
    private val progressLock = Mutex()

    init {
        runCatching { directory.mkdirs() }
    }

    /**
     * URL immagine articolo → bytes. `null` se il fetch fallisce o restituisce dati vuoti.
     */
    suspend fun data(url: URI): ByteArray? {
        val key = keyFor(url)

        memory.get(key)?.let { return it }

        val target = File(directory, key)
        val disk = withContext(Dispatchers.IO) { readBytes(target) }
        if (disk != null) {
            memory.put(key, disk)
            return disk
        }

        // Single-flight: the task is created lazily and started only if it wins the putIfAbsent,
        // so a losing duplicate is cancelled without ever running the fetch.
        val newTask = scope.async(start = CoroutineStart.LAZY) {
            download(key, url, target)
        }
        val raced = inFlight.putIfAbsent(key, newTask)
        if (raced != null) {
            newTask.cancel()
            return raced.await()
        }
        // The two-argument remove clears the entry only while it still maps to this task, so a
        // newer task under the same key is left in place.
        newTask.invokeOnCompletion { inFlight.remove(key, newTask) }
        newTask.start()
        return newTask.await()
    }

    private suspend fun download(key: String, url: URI, target: File): ByteArray? {
        val bytes = try {
            fetcher.fetch(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Empty data counts as a failure, matching readBytes, which also treats an empty file as a
        // miss.
        if (bytes == null || bytes.isEmpty()) return null
        memory.put(key, bytes)
        // If the disk write fails, the bytes are still returned and kept in RAM.
        withContext(Dispatchers.IO) { writeAtomically(target, bytes) }
        return bytes
    }

    /**
     * Solo cache, senza rete. RAM prima, poi disco.
     * Per i chiamanti che non vogliono seminare `inFlight`.
     */
    suspend fun cachedData(url: URI): ByteArray? {
        val key = keyFor(url)
        memory.get(key)?.let { return it }
        return withContext(Dispatchers.IO) { readBytes(File(directory, key)) }
    }

    /** Sincrono — solo RAM, niente IO. */
    fun memoryCachedData(url: URI): ByteArray? = memory.get(keyFor(url))

    /**
     * Scalda la cache per un gruppo di articoli. Esegue fino a `concurrency`
     * fetch in parallelo. `onProgress(fatti, totali)` per le barre di avanzamento.
     */
    suspend fun prefetch(
        urls: List<URI>,
        concurrency: Int = 6,
        onProgress: ((Int, Int) -> Unit)? = null,
    ) {
        if (urls.isEmpty()) return
        val total = urls.size
        val next = AtomicInteger(0)
        val done = AtomicInteger(0)

        coroutineScope {
            // Worker count is min(max(concurrency, 1), total): concurrency 6 with 3 URLs gives 3
            // workers, and concurrency 0 gives 1.
            repeat(minOf(concurrency.coerceAtLeast(1), total)) {
                launch(Dispatchers.IO) {
                    while (true) {
                        val i = next.getAndIncrement()
                        if (i >= total) break
                        // The result is ignored, so failed fetches still count toward progress.
                        data(urls[i])
                        val n = done.incrementAndGet()
                        onProgress?.let { progress ->
                            progressLock.withLock { progress(n, total) }
                        }
                    }
                }
            }
        }
    }

    /** Byte totali dei file sotto `directory`; 0 in caso di errore. */
    suspend fun bytes(): Long = withContext(Dispatchers.IO) {
        runCatching {
            directory.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        }.getOrDefault(0L)
    }

    /** Svuota RAM e disco. I download in volo non vengono annullati. */
    suspend fun clear() {
        memory.clear()
        withContext(Dispatchers.IO) {
            directory.deleteRecursively()
            directory.mkdirs()
        }
    }

    suspend fun diskUsageBytes(): Long = withContext(Dispatchers.IO) {
        // Only top-level files are counted, unlike bytes(), which walks subdirectories; if the
        // directory can't be listed, the result is 0.
        directory.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L
    }

    fun close() {
        scope.cancel()
        inFlight.clear()
    }

    private fun readBytes(file: File): ByteArray? = try {
        if (file.isFile) file.readBytes().takeIf { it.isNotEmpty() } else null
    } catch (_: IOException) {
        null
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        var temp: File? = null
        try {
            directory.mkdirs()
            // The temp file sits in the same directory so the rename stays on one filesystem and
            // readers never see a partial file.
            temp = File.createTempFile("img", ".part", directory)
            temp.writeBytes(bytes)
            // Se renameTo fallisce (es. destinazione esistente),
            // cancella la destinazione e riprova una volta.
            if (!temp.renameTo(target)) {
                target.delete()
                // If the second rename also fails, the temp file is deleted so no .part file is
                // left behind.
                if (!temp.renameTo(target)) temp.delete()
            }
        } catch (_: IOException) {
            // ignorato: al prossimo download si riprova. Il file parziale non resta.
            temp?.delete()
        }
    }

    private companion object {
        private val UNSAFE = Regex("[^A-Za-z0-9._-]")

        /** URL → nome file sicuro per il filesystem. */
        fun keyFor(url: URI): String = UNSAFE.replace(url.toString(), "_")
    }
}
