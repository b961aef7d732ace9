package it.ncloud.b2b.core

import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

/**
 * Disk store dei PDF catalogo scaricati — una copia per entry identificata dal
 * `seq` ([CatalogEntry.seq]). Il lookup di cache ritorna un [File] nativo.
 *
 * ### Layout su disco
 * Un file per entry sotto la directory fornita dal chiamante:
 * `<directory>/<fileName>` (fallback `catalog-<seq>.pdf` se il server non ha dato
 * un nome).
 *
 * ### Integrità
 * Si scarica in un file temporaneo nella stessa directory e lo si rinomina sul file
 * finale solo a download riuscito; un file con `fileSize` diversa da quella attesa
 * viene cancellato.
 *
 * ### Coalescing (request dedup)
 * Più richieste concorrenti per la stessa entry condividono un singolo download via
 * [Deferred] tenuto in [inFlight]. La coroutine di download vive sullo scope interno
 * (IO), indipendente dal ciclo di vita del chiamante.
 *
 * @param directory directory dei PDF (creata alla costruzione).
 * @param downloader strategia di download (vedi [CatalogDownloader]).
 */
class CatalogFileStore(
    private val directory: File,
    private val downloader: CatalogDownloader = HttpCatalogDownloader(),
) {
    // Scope interno (IO + SupervisorJob): le coroutine di download sopravvivono al
    // caller; un fallimento di fetch non deve cancellare le sorelle. Le operazioni di
    // lookup/cancellazione cambiano solo il dispatcher del caller (withContext(IO)).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Coalescing per seq: stesso `Deferred` per tutte le richieste concorrenti di una
    // stessa entry. Ripulito in completion per non trattenere fetch terminati.
    private val inFlight = ConcurrentHashMap<Int, Deferred<File?>>()

    init {
        // Construction never throws; if the directory cannot be created, temp file creation fails
        // later and fetch returns null.
        runCatching { directory.mkdirs() }
    }

    /**
     * Il file locale dell'entry se è già stato scaricato (esiste, non-vuoto e con la
     * `fileSize` attesa), altrimenti null. Veloce: solo `File.isFile`/`length` su IO.
     *
     * Un file di dimensione diversa da [CatalogEntry.fileSize] viene considerato
     * parziale/corrotto e cancellato (self-healing) → verrà riscaricato. Le entry con
     * `fileSize` pari a 0 (dimensione ignota) si fidano dell'esistenza del file.
     */
    suspend fun cached(entry: CatalogEntry): File? = withContext(Dispatchers.IO) {
        cachedNow(entry)
    }

    private fun cachedNow(entry: CatalogEntry): File? {
        val file = localFile(entry)
        val size = if (file.isFile) file.length() else 0L
        // A missing or empty file counts as not cached, but it is not deleted here.
        if (size <= 0L) return null
        // A fileSize of 0 means the size is unknown, so any non-empty file is accepted.
        if (entry.fileSize != 0L && size != entry.fileSize) {
            // PDF parziale o non più coerente con il metadato: invalida
            // (self-healing) e risegnala al chiamante (che riscaricherà).
            file.delete()
            return null
        }
        return file
    }

    /**
     * Il PDF dell'entry, scaricandolo da [CatalogEntry.fileUrl] risolto su [base] se
     * non già in cache. Garantisce un'unica esecuzione per `seq` sotto richieste
     * concorrenti (il resto attende il `Deferred` condiviso) e scrive su un file
     * temporaneo poi rinominato, quindi non lascia mai un PDF parziale come se
     * fosse completo.
     *
     * @return il [File] locale, oppure null se il download fallisce e il catalogo
     *   non è in cache.
     */
    suspend fun fetch(entry: CatalogEntry, base: URI): File? {
        cached(entry)?.let { return it }

        // LAZY so that a task losing the race for the map slot never starts a download of its own.
        val newTask = scope.async(start = CoroutineStart.LAZY) { downloadInto(entry, base) }
        // putIfAbsent returns null only to the caller that registered its task; every later caller
        // for the same seq gets that task back and waits on it.
        val shared = inFlight.putIfAbsent(entry.seq, newTask)
        val file = if (shared == null) {
            // Siamo i primi: pulisci la mappa a completamento da qualunque branch.
            newTask.invokeOnCompletion { inFlight.remove(entry.seq, newTask) }
            newTask.start()
            // Se il chiamante viene cancellato smette di aspettare, ma la coroutine di
            // download resta viva sullo scope interno e completa comunque.
            newTask.await()
        } else {
            // An unstarted lazy task would otherwise remain as a child of the scope indefinitely.
            newTask.cancel() // un altro caller è già partito: scarta il nostro task lazy.
            // Attende lo stesso download in volo; se il chiamante viene cancellato
            // staccandosi, il download condiviso continua.
            shared.await()
        }
        // Rileggi dal disco sul dispatcher IO e re-applica il check di integrità.
        return file?.let { cached(entry) }
    }

    /** Scarica il PDF nel file locale dell'entry passando da un file temporaneo;
     *  null se il download fallisce. */
    private suspend fun downloadInto(entry: CatalogEntry, base: URI): File? {
        // The URL is built by string concatenation, not URI.resolve, so the base path is kept:
        // base path "/api" and fileUrl "x.pdf" give "/api/x.pdf".
        val relative = if (entry.fileUrl.startsWith("/")) entry.fileUrl else "/${entry.fileUrl}"
        val absolute = try {
            URI(base.toString() + relative)
        } catch (_: Exception) {
            return null // base + fileUrl non formano un URI valido
        }
        return withContext(Dispatchers.IO) {
            val target = localFile(entry)
            val temp = try {
                // The directory may have been removed since construction.
                directory.mkdirs()
                // Temp nella STESSA directory del target → renameTo sullo stesso
                // filesystem.
                File.createTempFile("catalog", ".part", directory)
            } catch (_: IOException) {
                return@withContext null // disco non scrivibile
            }

            val downloaded = try {
                downloader.download(absolute, temp)
            } catch (c: CancellationException) {
                temp.delete()
                throw c
            } catch (_: Exception) {
                null // rete/IO/server fuori contratto
            }
            if (downloaded == null) {
                temp.delete()
                return@withContext null
            }

            // File.renameTo behaves differently across platforms and may fail while the target
            // exists.
            target.delete() // rimuovi una versione precedente (best-effort)
            if (!temp.renameTo(target)) {
                temp.delete()
                null
            } else {
                target
            }
        }
    }

    /** Elimina il PDF in cache dell'entry (best-effort). */
    suspend fun remove(entry: CatalogEntry) = withContext(Dispatchers.IO) {
        localFile(entry).delete()
        Unit
    }

    /** Spazio disco occupato dai PDF in cache (bytes = somma dei file regolari). */
    suspend fun diskBytes(): Long = withContext(Dispatchers.IO) {
        (directory.listFiles() ?: emptyArray()).sumOf { if (it.isFile) it.length() else 0L }
    }

    /** Svuota la cache: cancella tutti i PDF (ricrea la directory vuota). */
    suspend fun removeAll() = withContext(Dispatchers.IO) {
        directory.deleteRecursively()
        directory.mkdirs()
        Unit
    }

    /** File di destinazione per [entry]: `<fileName>` (o `catalog-<seq>.pdf`
     *  se il server non ha dato un nome o il nome non indica un file direttamente
     *  dentro [directory]). */
    private fun localFile(entry: CatalogEntry): File {
        val fallback = "catalog-${entry.seq}.pdf"
        val name = entry.fileName.ifEmpty { fallback }
        val file = File(directory, name)
        // Names such as "../x.pdf" or "sub/x.pdf" do not resolve directly inside the directory and
        // fall back to catalog-<seq>.pdf.
        return if (isDirectChild(file)) file else File(directory, fallback)
    }

    private fun isDirectChild(file: File): Boolean = try {
        file.canonicalFile.parentFile == directory.canonicalFile
    } catch (_: IOException) {
        // If the path cannot be canonicalized, the fallback name is used.
        false
    }

    /** Cancella lo scope di download e dimentica i download in volo. */
    fun close() {
        // After this, a fetch that misses the cache starts its task in a cancelled scope, and the
        // await ends with CancellationException.
        scope.cancel()
        inFlight.clear()
    }
}
