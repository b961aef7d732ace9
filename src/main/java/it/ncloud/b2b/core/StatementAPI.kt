package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 고객의 거래 명세서 PDF 를 내려받는 클라이언트.
 *
 * PDF 는 고객당 한 장(덮어쓰기)이라 한 곳에 캐시한다.
 * 매 응답마다 [PDF_MAGIC] 을 검증해 PDF 가 아닌 응답은 캐시하지 않는다.
 */
class StatementAPI(
    private val base: URI,
    private val customerSeq: Int,
    private val companyCode: String,
    private val storageDir: File,
    private val requestTimeoutMillis: Int = 60000,
    private val resourceTimeoutMillis: Long = 300000L,
    private val openConnection: (URI) -> HttpURLConnection? = { uri ->
        uri.toURL().openConnection() as? HttpURLConnection
    },
) {
    sealed class StatementError(message: String) : Exception(message) {
        class Unreachable : StatementError("명세서를 받을 수 없습니다")
        class NotPDF : StatementError("명세서가 PDF 가 아닙니다")

        /**
         * Errors compare equal by subclass only, so two Unreachable instances are equal.
         */
        override fun equals(other: Any?) = other != null && this::class == other::class
        override fun hashCode() = this::class.hashCode()
    }

    /** 명세서 요청 URL — 만들 수 없으면 null. */
    val url: URI?
        get() = try {
            URI("$base/reports/sales/statement.aspx?Seq=$customerSeq")
        } catch (e: Exception) {
            null
        }

    /** 명세서를 받아 회사별 캐시에 저장하고 로컬 파일을 돌려준다. */
    suspend fun fetch(): File = withContext(Dispatchers.IO) {
        val target = url ?: throw StatementError.Unreachable()
        val data = try {
            download(target)
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            throw StatementError.Unreachable()
        } catch (_: RuntimeException) {
            throw StatementError.Unreachable()
        }
        // Only bodies longer than the 5-byte marker that start with it are cached. Anything else
        // throws NotPDF before writing, so the previous cached file is kept.
        if (data.size > PDF_MAGIC.size && data.copyOf(PDF_MAGIC.size).contentEquals(PDF_MAGIC)) {
            val destination = localFile(storageDir, customerSeq, companyCode)
            writeAtomically(data, destination)
            destination
        } else {
            throw StatementError.NotPDF()
        }
    }

    /** 마지막으로 받아 둔 명세서 — 없으면 null. */
    fun cached(): File? = localFile(storageDir, customerSeq, companyCode)
        .takeIf { it.length() > 0 }

    /** 이 고객의 캐시가 저장된 시각 — 캐시가 없으면 null. */
    fun cachedAt(): Date? = localFile(storageDir, customerSeq, companyCode)
        .lastModified()
        .takeIf { it > 0 }
        ?.let { Date(it) }

    /** 명세서를 내려받는다. HTTP 에러 상태면 응답 본문을 읽지 않는다. */
    private suspend fun download(target: URI): ByteArray {
        val connection = openConnection(target)
            ?: throw IOException("HTTP 연결을 만들 수 없습니다: $target")
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = requestTimeoutMillis
                readTimeout = requestTimeoutMillis
                instanceFollowRedirects = true
                useCaches = false
            }
            val status = connection.responseCode
            // An error status throws before the body is read, and fetch reports it as Unreachable.
            if (status !in 200..299) throw IOException("HTTP $status")
            // The default 300000 ms becomes 300000000000 ns.
            val deadline = System.nanoTime() + resourceTimeoutMillis * 1_000_000L
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(16384)
            connection.inputStream.use { stream ->
                while (true) {
                    // A blocking read does not see coroutine cancellation, so it is checked
                    // between chunks.
                    currentCoroutineContext().ensureActive()
                    val read = stream.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    // Subtracting before comparing stays correct if nanoTime wraps. The overall
                    // limit is checked only after a read returns, so one stalled read is bounded
                    // by readTimeout instead.
                    if (System.nanoTime() - deadline > 0) {
                        throw IOException("명세서 응답이 ${resourceTimeoutMillis}ms 를 넘겼습니다")
                    }
                }
            }
            buffer.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val PDF_MAGIC = "%PDF-".toByteArray(Charsets.US_ASCII)

        /** 회사별 명세서 캐시가 쌓이는 최상위 폴더 — storageDir 아래. */
        fun cacheDirectory(storageDir: File) = File(storageDir, "Statements")

        /**
         * 고객·회사에 해당하는 로컬 파일.
         * 명세서는 고객당 한 장이고, 회사 코드별 폴더로 나눈다.
         */
        internal fun localFile(storageDir: File, customerSeq: Int, companyCode: String) =
            File(
                File(cacheDirectory(storageDir), "company-${companyCode.uppercase()}"),
                "statement-$customerSeq.pdf",
            )

        /** 명세서 캐시를 통째로 지운다. */
        fun clearCache(storageDir: File) {
            cacheDirectory(storageDir).deleteRecursively()
        }

        /**
         * 받은 PDF 를 대상 파일로 원자적으로 옮긴다 — 같은 폴더에
         * [File.createTempFile] 로 임시 파일을 만들어 쓴 뒤 rename 한다.
         */
        @Throws(IOException::class)
        private fun writeAtomically(data: ByteArray, destination: File) {
            val directory = destination.parentFile
            directory?.mkdirs()
            // The temp file is created in the destination folder so the rename does not cross
            // filesystems.
            val temp = File.createTempFile("statement", ".part", directory)
            try {
                temp.writeBytes(data)
                // Java/Android 의 File.renameTo 는 대상이 이미 있으면 실패할 수 있어
                // (플랫폼마다 다름) 먼저 지우고 다시 시도한다.
                if (!temp.renameTo(destination)) {
                    // If this second rename also fails, the old cached statement is already gone.
                    destination.delete()
                    if (!temp.renameTo(destination)) {
                        throw IOException("명세서를 저장할 수 없습니다: $destination")
                    }
                }
            } finally {
                temp.delete() // 성공하면 이미 없음 — 정리뿐이라 실패는 삼킨다
            }
        }
    }
}
