package it.ncloud.b2b.core

import java.io.File
import java.net.URI

/** 카탈로그 파일을 [destination]에 내려받는 경계. */
interface CatalogDownloader {
    /**
     * Suspending. The result is the file the download produced, or null when it failed.
     */
    suspend fun download(url: URI, destination: File): File?
}
