/*
 * Synchronizes each domain by fetching pages from the API and writing each page to the local store
 * as it arrives, then recording a watermark from the last page's server date. run handles domains
 * one after another, each under its own timeout, and gathers successes, failures and row counts
 * into a Report. A failure in one domain is marked in the store on a best-effort basis, and the
 * loop moves on. Store calls run on Dispatchers.IO.
 */
package it.ncloud.b2b.core

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 도메인별 페이지 동기화 엔진. 각 페이지를 받는 즉시 DB에 반영하고, 도메인 사이에는 진행 콜백을 호출한다.
 */
public class SyncEngine(
    private val api: SyncAPI,
    private val store: LocalStore,
    private val config: Configuration = Configuration(),
) {

    /**
     * stepTimeout covers one whole domain, including all of its pages and store writes.
     */
    public data class Configuration(
        val stepTimeout: Duration = 60.seconds,
        val pageSize: Int = 1000,
        /** 잘못된 hasMore 응답에 대비한 안전장치. 페이지 크기 1000이면 50만 행 도메인까지 허용. */
        val maxPagesPerDomain: Int = 500,
    )

    /**
     * The description serves as both the message and toString, so Failure.reason holds just this
     * text.
     */
    public sealed class SyncError(public val description: String) : Exception(description) {
        override fun toString(): String = description

        /** 한 도메인이 [Configuration.maxPagesPerDomain] 페이지를 넘도록 끝나지 않음. */
        public class PageLimitExceeded(public val domain: SyncDomain) :
            SyncError("${domain.rawValue}: 페이지 상한 초과")

        /** stepTimeout을 초과. */
        public class Timeout(public val domain: SyncDomain) :
            SyncError("${domain.rawValue}: 타임아웃")
    }

    /**
     * index is 1-based and total is domains.size. It is sent before the domain starts.
     */
    public data class Progress(
        val domain: SyncDomain,
        val index: Int,
        val total: Int,
    )

    public data class Report(
        val succeeded: List<SyncDomain>,
        val failed: List<Failure>,
        val rowCounts: Map<SyncDomain, Int>,
    ) {
        /**
         * This is also true for an empty domain list.
         */
        public val isComplete: Boolean get() = failed.isEmpty()
        /**
         * For example, 3 succeeded and 1 failed gives "3/4 ...".
         */
        public val summary: String
            get() = "${succeeded.size}/${succeeded.size + failed.size} 도메인 동기화"
    }

    public data class Failure(val domain: SyncDomain, val reason: String)

    /**
     * 지정한 도메인(기본: 전체)을 순차 동기화한다. 한 도메인 실패가 다른 도메인을 막지 않는다.
     */
    public suspend fun run(
        domains: List<SyncDomain> = SyncDomain.entries,
        onProgress: ((Progress) -> Unit)? = null,
    ): Report {
        val succeeded = mutableListOf<SyncDomain>()
        val failed = mutableListOf<Failure>()
        val rowCounts = mutableMapOf<SyncDomain, Int>()

        domains.forEachIndexed { index, domain ->
            onProgress?.invoke(Progress(domain, index + 1, domains.size))
            // TimeoutCancellationException is a CancellationException, so its catch must come
            // first. Otherwise a timeout would be rethrown and end the whole run.
            try {
                val count = withTimeout(config.stepTimeout) {
                    syncOne(domain)
                }
                succeeded += domain
                rowCounts[domain] = count
            } catch (_: TimeoutCancellationException) {
                recordFailureQuietly(domain)
                failed += Failure(domain, SyncError.Timeout(domain).description)
            } catch (e: CancellationException) {
                // 바깥 코루틴 취소는 삼키지 말고 전파한다.
                throw e
            } catch (e: Exception) {
                recordFailureQuietly(domain)
                failed += Failure(domain, e.toString())
            }
        }
        return Report(succeeded, failed, rowCounts)
    }

    private suspend fun syncOne(domain: SyncDomain): Int {
        // Always-full domains ignore the stored watermark and start from a fixed date.
        val since = if (domain.isAlwaysFull) "19000101"
        else withContext(Dispatchers.IO) { store.lastSyncDate(domain) }
        var page = 1
        var applied = 0
        // The loop runs at least once, so the last page's serverDate always overwrites this value.
        var serverDate = since

        while (true) {
            // With a limit of 500, pages 1 to 500 are fetched. If page 500 still reports hasMore,
            // page 501 throws, leaving applied rows in place but the watermark unchanged.
            if (page > config.maxPagesPerDomain) throw SyncError.PageLimitExceeded(domain)
            val data = api.fetch(domain, since, page, config.pageSize)
            // Rows from earlier pages stay stored if a later page fails. The next run then fetches
            // again from the same since.
            applied += withContext(Dispatchers.IO) { store.apply(data.rows, domain) }
            serverDate = data.serverDate
            if (!data.hasMore) break
            page++
        }

        // 페이지에서 관측한 서버 기준시각으로 워터마크 갱신.
        withContext(Dispatchers.IO) { store.recordSuccess(domain, serverDate, applied) }
        return applied
    }

    private suspend fun recordFailureQuietly(domain: SyncDomain) {
        try {
            withContext(Dispatchers.IO) { store.recordFailure(domain) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // 최선형 기록. 여기서의 실패가 원래 오류를 덮어쓰면 안 된다.
        }
    }
}
