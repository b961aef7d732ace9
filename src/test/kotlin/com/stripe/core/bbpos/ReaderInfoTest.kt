/*
 * Checks two pieces of the BBPOS layer: the listener wrapper's forwarding of device callbacks, and
 * DefaultReaderInfoFetcher's refresh, cache and clearing of reader info. Each collaborator
 * interface is a java.lang.reflect.Proxy that records calls by method name and returns null. A
 * local ReaderInfoController answers every info request 20 ms later, on the test's runBlocking
 * scope. It answers through the ReactiveReaderStatusListener, with device info or, once answer is
 * null, a ReaderException. The fetcher awaits that listener.
 */
package com.stripe.core.bbpos

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.hardware.DefaultReaderInfoFetcher
import com.stripe.core.bbpos.hardware.ReactiveReaderStatusListener
import com.stripe.core.bbpos.hardware.ReaderInfoController
import com.stripe.core.bbpos.hardware.api.DeviceListenerWrapper
import com.stripe.core.bbpos.mappers.DeviceInfoCache
import com.stripe.hardware.reactive.ReaderInfo
import com.stripe.hardware.reactive.ReaderInfoHealthLogger
import com.stripe.hardware.status.ReaderException
import com.stripe.logging.terminal.log.SimpleLogger
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.lang.reflect.Proxy

class ReaderInfoTest {
  /** An interface whose calls are recorded by method name (with their arguments) and answer null. */
  private inline fun <reified T> recorder(calls: MutableMap<String, List<Any?>>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
      calls[m.name] = args?.toList().orEmpty(); null
    } as T

  @Test fun `the wrapper forwards device callbacks and the fetcher reads, caches and clears reader info`() = runBlocking {
    val calls = mutableMapOf<String, List<Any?>>()
    val logger = recorder<SimpleLogger<ApplicationTrace, ApplicationTraceResult>>(mutableMapOf())
    // Only the wrapped DeviceListenerWrapper's calls go into calls. The cache and logger proxies
    // record into maps the test never reads.
    val wrapper = AndroidBbposDeviceListenerWrapperImpl(recorder<DeviceListenerWrapper>(calls), recorder<DeviceInfoCache>(mutableMapOf()), logger)
    // On success only the RSSI value is forwarded; the empty message is dropped.
    wrapper.onBTReturnReadRSSIResult(BBDeviceController.ReadRSSIResult.SUCCESS, -61, "")
    assertEquals(listOf(-61), calls["onReturnReadRssiResult"])
    wrapper.onBTReturnReadRSSIResult(BBDeviceController.ReadRSSIResult.TIMEOUT, 0, "no answer")
    // On failure the result name and message are joined into one argument as "NAME: message".
    assertEquals(listOf("TIMEOUT: no answer"), calls["onReturnReadRssiFailed"])
    wrapper.onBTDisconnected(BBDeviceController.DisconnectReason.BLUETOOTH_DISABLED, "off")
    // The disconnect is forwarded with exactly one non-null argument; its value is not checked.
    assertNotNull(calls["onBtDisconnected"]!!.single())

    // a stand-in device: answers each request for reader info a moment later through the status listener
    val status = ReactiveReaderStatusListener(this, logger)
    var answer: ReaderInfo? = ReaderInfo(serial = "STRM26-1")
    val device = object : ReaderInfoController {
      override fun requestReaderInfo() {
        launch { delay(20); answer?.let(status::handleDeviceInfo) ?: status.handleReaderException(ReaderException("unplugged")) }
      }
      override fun requestReaderBatteryInfo() {}
    }
    val events = mutableListOf<ReaderInfoHealthLogger.Event>()
    val fetcher = DefaultReaderInfoFetcher(device, status) { events += it }
    // The refresh resolves once the delayed reply reaches the listener, and its result carries the
    // answered serial.
    assertEquals("STRM26-1", fetcher.awaitRefreshWithRetryClearsCacheOnFailure(1).getOrThrow().serial)
    // Updates the buzzer volume in the cached reader info without a device request.
    fetcher.updateCachedBuzzerVolume(2)
    assertEquals(2, fetcher.readerInfo.value!!.currentBuzzerVolume)
    answer = null
    // With answer null, the device reports ReaderException("unplugged"), and the refresh fails
    // with that message.
    assertEquals("unplugged", fetcher.awaitRefreshWithRetryClearsCacheOnFailure(1).exceptionOrNull()!!.message)
    // The failed refresh has cleared the cached reader info.
    assertNull(fetcher.readerInfo.value)
    // The two refreshes produced two health events in total.
    assertEquals(2, events.size)
  }
}
