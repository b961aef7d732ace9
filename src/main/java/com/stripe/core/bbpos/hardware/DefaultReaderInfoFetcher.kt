/*
 * Fetches reader info by asking the controller and taking the first reply from the status
 * listener's info or exception flows, then keeps the latest success in a StateFlow cache. Retried
 * refreshes time each fetch and report it to the health logger. Only a failed final attempt clears
 * the cache.
 */
package com.stripe.core.bbpos.hardware

import com.stripe.hardware.reactive.MutableReaderInfoFetcher
import com.stripe.hardware.reactive.ReaderInfo
import com.stripe.hardware.reactive.ReaderInfoFetcher
import com.stripe.hardware.reactive.ReaderInfoHealthLogger
import com.stripe.hardware.reactive.awaitFirstWithBlockAndTimeout
import com.stripe.hardware.status.ReaderException

import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.TimedValue

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

private const val RETRY_DELAY_MS: Long = 500L

class DefaultReaderInfoFetcher(
  private val readerInfoController: ReaderInfoController,
  private val readerStatusListener: ReactiveReaderStatusListener,
  private val readerInfoHealthLogger: ReaderInfoHealthLogger,
) : ReaderInfoFetcher, CacheClearingReaderInfoFetcher, MutableReaderInfoFetcher {

  private val _readerInfo: MutableStateFlow<ReaderInfo?> = MutableStateFlow(null)
  override val readerInfo: StateFlow<ReaderInfo?> = _readerInfo.asStateFlow()

  override fun updateCachedBuzzerVolume(volume: Int) {
    // While nothing has been fetched the cache stays null, so a volume set before the first fetch
    // is lost.
    _readerInfo.update { it?.copy(currentBuzzerVolume = volume) }
  }

  override suspend fun fetchReaderInfo(): Result<ReaderInfo> {
    // Waits up to FETCH_TIMEOUT for whichever flow emits first, with the controller request passed
    // as the block. Because onFailure is inline, its return exits fetchReaderInfo directly.
    val result = merge(
      readerStatusListener.readerInfoFlow,
      readerStatusListener.readerExceptionFlow,
    )
      .awaitFirstWithBlockAndTimeout(
        timeout = FETCH_TIMEOUT
      ) {
        readerInfoController.requestReaderInfo()
      }
      .onFailure { throwable ->
        return Result.failure(throwable)
      }

    // Only a ReaderInfo reply updates the cache. A ReaderException fails and leaves the previous
    // value in place.
    return when (val response = result.getOrThrow()) {
      is ReaderInfo -> {
        _readerInfo.value = response
        Result.success(response)
      }

      is ReaderException -> Result.failure(response)
      else -> Result.failure(Exception("Should never happen"))
    }
  }

  override suspend fun awaitRefreshWithRetryClearsCacheOnFailure(retries: Int): Result<ReaderInfo> {
    var attempt = 0

    // Runs retries minus one attempts and then one final try. With 3 retries that gives three
    // fetches and a single delay after the first. A value of 1 or less still gives one fetch.
    while (attempt < retries - 1) {
      val result = fetchReaderInfoLoggingHealth()
      if (result.isSuccess) {
        return result
      } else if (attempt < retries - 2) {
        // Wait between attempts, except before the final one
        delay(RETRY_DELAY_MS)
      }
      attempt++
    }
    val lastTry = fetchReaderInfoLoggingHealth()
    if (lastTry.isFailure) {
      _readerInfo.value = null
    }
    return lastTry
  }

  private suspend fun fetchReaderInfoLoggingHealth(): Result<ReaderInfo> {
    val timeMark = TimeSource.Monotonic.markNow()
    val result = fetchReaderInfo()
    val timedValue = TimedValue(result, timeMark.elapsedNow())
    readerInfoHealthLogger.onEvent(ReaderInfoHealthLogger.Event.RequestReaderInfo(timedValue))
    return timedValue.value
  }

  companion object {
    val FETCH_TIMEOUT = 3.seconds
  }
}
