package com.stripe.hardware.reactive

import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

// The served jar has this in CoroutineHelperKt, but Kotlin cannot see its top-level functions.

/**
 * Starts waiting for the flow's first value, then runs [block] (which should make that value
 * come), and gives the value, or a TimeoutException after [timeout].
 */
suspend fun <T> Flow<T>.awaitFirstWithBlockAndTimeout(timeout: Duration, block: () -> Unit): Result<T> =
  coroutineScope {
    val first = CompletableDeferred<Result<T>>()
    launch {
      first.complete(
        withTimeoutOrNull(timeout) { runCatching { first() } }
          ?: Result.failure(TimeoutException("Timed out after ${timeout.inWholeSeconds} seconds"))
      )
    }
    yield()
    block()
    first.await()
  }
