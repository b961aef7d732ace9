/*
 * Exercises parts of the terminal library one at a time, with small local objects in place of
 * their collaborators. Wire messages and currency amounts are checked by round trips and formatted
 * output. Operation sequencing is checked through a shared list that each step appends to when it
 * runs. Discovery, activation, charge conversion and firmware event records are each driven
 * through their public entry points. Results are read back from the values the local objects
 * record.
 */
package com.stripe

import com.stripe.activate.NotEmbeddedReaderActivationProvider
import com.stripe.cots.common.toChargeAttempt
import com.stripe.cots.common.toProto
import com.stripe.currency.Amount
import com.stripe.currency.CurrencyCode
import com.stripe.currency.DefaultCurrencyFormatter
import com.stripe.discoverreaders.CancelableDiscoverReadersOperation
import com.stripe.discoverreaders.DefaultEnsureSingleDiscoverOperation
import com.stripe.firmware.eventrecord.DefaultEventRecordObserver
import com.stripe.firmware.eventrecord.EventRecord
import com.stripe.firmware.eventrecord.EventRecordCollector
import com.stripe.firmware.eventrecord.EventRecordRepository
import com.stripe.firmware.eventrecord.EventRecords
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import com.stripe.loggingmodels.StructuredEventLogger
import com.stripe.logging.terminal.log.SimpleLogger
import com.stripe.proto.api.rest.ConnectionType
import com.stripe.proto.terminal.clientlogger.pub.SearchIndices
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.EventData
import com.stripe.proto.terminal.clientlogger.pub.message.observability_schema.Metadata
import com.stripe.proto.terminal.terminal.pub.message.config.ApiBrightnessConfig
import com.stripe.proto.terminal.terminal.pub.message.config.BatteryTimeout
import com.stripe.proto.terminal.terminal.pub.message.config.BrightnessConfigPb
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.ConnectionConfiguration.TapToPayConnectionConfiguration
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.terminalsession.CompositeOperation
import com.stripe.stripeterminal.internal.common.terminalsession.Operation
import com.stripe.stripeterminal.internal.common.terminalsession.TerminalCancelable
import com.stripe.stripeterminal.internal.common.terminalsession.TerminalSessionRepository
import com.stripe.transaction.ChargeAttempt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class StripeLibraryTest {
  @Test fun `config messages encode and decode, unknown fields kept`() {
    val api = ApiBrightnessConfig(auto_brightness_mode = ApiBrightnessConfig.AutoBrightnessMode.DISABLED)
    val bytes = ApiBrightnessConfig.ADAPTER.encode(api)
    // Decoding the encoded bytes must give a message equal to the original.
    assertEquals(api, ApiBrightnessConfig.ADAPTER.decode(bytes))
    // the field-less message keeps every tag as an unknown field and writes it back unchanged
    val pb = BrightnessConfigPb.ADAPTER.decode(bytes)
    assertTrue(BrightnessConfigPb.ADAPTER.encode(pb).contentEquals(bytes))
    assertEquals(BatteryTimeout.BATTERY_ONE_HOUR, BatteryTimeout.ADAPTER.decode(BatteryTimeout.ADAPTER.encode(BatteryTimeout.BATTERY_ONE_HOUR)))
  }

  @Test fun `amounts format with and without symbol`() {
    val formatter = DefaultCurrencyFormatter()
    // Amounts are in minor units: 123456 cents formats as $1,234.56, and -500 puts the minus sign
    // before the symbol.
    assertEquals("$1,234.56", formatter.format(123456, CurrencyCode.USD, Locale.US))
    assertEquals("-$5.00", formatter.format(-500, CurrencyCode.USD, Locale.US))
    assertEquals("1,234.56", formatter.formatWithoutSymbol(123456, CurrencyCode.USD, Locale.US))
  }

  /**
   * Runs by appending itself to the shared list. When ok is false it never calls onSuccess, so a
   * composite holding it cannot move past it.
   */
  private class Step(private val ok: Boolean, val ran: MutableList<Step>) : Operation() {
    override val logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult> get() = TODO()
    override val repository: TerminalSessionRepository get() = TODO()
    override fun run() {
      super.run(); ran += this
      if (ok) onSuccess() // else it stays unfinished, like a failed step
    }
  }

  /**
   * A cancelable operation whose startCancel sets canceled and always reports success. Its logger
   * and repository come from an inner Step.
   */
  private class CancelStep(ran: MutableList<Step>) : TerminalCancelable, Operation() {
    val step = Step(true, ran)
    var canceled = false
    override val logger get() = step.logger
    override val repository get() = step.repository
    override fun startCancel(callback: Callback) { canceled = true; callback.onSuccess() }
  }

  @Test fun `composite runs in order, stops at an unfinished step, cancels the active step`() {
    val ran = mutableListOf<Step>()
    val a = Step(false, ran); val b = Step(true, ran)
    // Step a never finishes, so b never starts and ran ends up holding only a.
    val failing = CompositeOperation.NonCancelable(listOf(a, b), "ab")
    failing.run()
    assertEquals(listOf(a), ran)
    assertFalse(failing.isCompleted)
    // b never ran, yet it is tagged as step 2 of 2, so every step in the composite gets its index.
    assertEquals("2/2", b.metaData["composite_operation_index"])

    val c = CancelStep(ran)
    // Adding a TerminalCancelable operation to a NonCancelable composite gives a Cancelable
    // composite.
    val composite = CompositeOperation.NonCancelable(listOf(Step(true, ran), Step(true, ran))) + c
    assertTrue(composite is CompositeOperation.Cancelable)
    val errors = mutableListOf<TerminalException>()
    val callback = object : Callback {
      override fun onSuccess() {}
      override fun onFailure(e: TerminalException) { errors += e }
    }
    (composite as CompositeOperation.Cancelable).startCancel(callback)
    // Nothing has run, and the first two steps are not TerminalCancelable, so the cancel ends in
    // exactly one failure, CANCEL_FAILED.
    assertEquals(TerminalErrorCode.CANCEL_FAILED, errors.single().errorCode)

    // discovery: a newer operation cancels the ongoing one; a late completion of the old one is ignored
    val canceled = mutableListOf<String>()
    // Builds a discovery operation that records its id when it is cancelled because another
    // discovery started.
    fun discover(id: String) = object : CancelableDiscoverReadersOperation {
      override fun cancelBecauseMultipleDiscoveryOperations() { canceled += id }
    }
    val single = DefaultEnsureSingleDiscoverOperation()
    val first = discover("first"); val second = discover("second")
    single.onQueueDiscoverOperation(first)
    // Queuing second while first is still ongoing cancels first.
    single.onQueueDiscoverOperation(second)
    // first completes after it was replaced; this must not clear second or cancel anything.
    single.onCompleteDiscoverOperation(first)
    assertEquals(listOf("first"), canceled)
    single.onCompleteDiscoverOperation(second)
    // Once second has completed, no operation is ongoing, so queuing first again cancels nothing
    // and the list stays at one entry.
    single.onQueueDiscoverOperation(first)
    assertEquals(listOf("first"), canceled)
  }

  @Test fun `tap to pay activation follows the use case`() {
    // The Pay use case maps to tap_to_pay with true, and the Verify case below maps to
    // tap_to_verify with false.
    val pay = NotEmbeddedReaderActivationProvider.getInfo(TapToPayConnectionConfiguration(TapUseCase.Pay("loc")))
    assertEquals(com.stripe.activate.ReaderActivationInfo.NotEmbedded(ConnectionType.tap_to_pay, true), pay)
    val verify = NotEmbeddedReaderActivationProvider.getInfo(TapToPayConnectionConfiguration(TapUseCase.Verify()))
    assertEquals(com.stripe.activate.ReaderActivationInfo.NotEmbedded(ConnectionType.tap_to_verify, false), verify)
  }

  @Test fun `charge attempts cross the TTP boundary`() {
    val charge = ChargeAttempt.CompletedAttempt.SuccessfulCharge(
      brand = "visa", lastFour = "4242", amountCharged = Amount(1500, CurrencyCode.USD),
      amountSurcharge = null, amountRequested = Amount(1500, CurrencyCode.USD))
    // A plain successful charge survives conversion to proto and back unchanged.
    assertEquals(charge, charge.toProto().toChargeAttempt())
    val installment = ChargeAttempt.CompletedAttempt.SuccessfulInstallmentCharge(
      brand = "visa", lastFour = "4242", amountCharged = Amount(1500, CurrencyCode.USD),
      amountRequested = null, selectedInstallmentPlan = null)
    // An installment charge with no selected plan comes back as a plain SuccessfulCharge, with a
    // null surcharge and its other fields kept.
    assertEquals(
      ChargeAttempt.CompletedAttempt.SuccessfulCharge(
        brand = "visa", lastFour = "4242", amountCharged = Amount(1500, CurrencyCode.USD),
        amountSurcharge = null, amountRequested = null),
      installment.toProto().toChargeAttempt())
  }

  @Test fun `each record is logged with firmware and serial, then erased`() = runBlocking {
    val logged = mutableListOf<Pair<EventData, SearchIndices>>()
    val logger = object : StructuredEventLogger {
      // Applies the reducer to empty SearchIndices, so the recorded indices are exactly what the
      // observer sets.
      override fun log(event: EventData, loggerName: String, level: Metadata.Level, searchIndicesReducer: (SearchIndices) -> SearchIndices) {
        logged += event to searchIndicesReducer(SearchIndices())
      }
      override fun enableDynamicBatchDispatcher(maximumBatchSizeBytes: Long, maximumBatchEntrySizeBytes: Long, schedulerIntervalMillis: Long, minAdjustmentRate: Float) {}
    }
    val repository = object : EventRecordRepository {
      override val eventRecordsFlow = emptyFlow<EventRecords>()
      override fun reportEventRecords(eventRecords: EventRecords) {}
    }
    val erased = mutableListOf<Int>()
    // The firmware lambda answers null and the serial lambda answers "SN-1". The last lambda
    // records each id it is given for erasing.
    val observer = DefaultEventRecordObserver(GlobalScope, repository, logger, { null }, { "SN-1" }, { erased += it })
    // Two records go through the collector, with ids 7 and 8.
    EventRecordCollector(observer).emit(EventRecords(listOf(EventRecord(7, "E12", "2026-01-01"), EventRecord(8, "E13", "2026-01-02"))))
    assertEquals(listOf("E12", "E13"), logged.map { it.first.event_record!!.event_code })
    // A null firmware version is logged as "Unknown".
    assertEquals("Unknown", logged[0].first.event_record!!.firmware_version)
    assertEquals("SN-1", logged[0].second.serial_number)
    // Both records are logged, but only id 8, the last one, is passed on for erasing.
    assertEquals(listOf(8), erased)
  }
}
