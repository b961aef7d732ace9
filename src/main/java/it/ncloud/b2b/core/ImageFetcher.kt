package it.ncloud.b2b.core

import java.net.URI

/**
 * Fetches the raw image bytes for a URL. Returns null on failure.
 */
interface ImageFetcher {
    /**
     * Null is the only failure signal; no cause is reported.
     */
    suspend fun fetch(url: URI): ByteArray?
}
