/*
 * Drives DefaultGiftCardOperationStateMachine through one reload operation, from configuring the
 * reader to a finished operation, and then starts a second one. All five handlers share one
 * GiftCardEventDelegate proxy, which records every call as "name(args)" and returns null. The test
 * reads the machine's state after each event, and checks the recorded calls to see which requests
 * leave the machine and with what arguments.
 */
package com.stripe.giftcards

import com.stripe.currency.Amount
import com.stripe.currency.CurrencyCode
import com.stripe.logging.terminal.log.SimpleLogger
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class GiftCardOperationTest {
  /** An interface whose calls are recorded as "name(args)" and answer null. */
  private inline fun <reified T> recorder(calls: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
      calls += m.name + args?.joinToString(prefix = "(", postfix = ")").orEmpty(); null
    } as T

  @Test fun `a swiped card is sent for the operation, a bad swipe goes back to configuring the reader`() {
    val calls = mutableListOf<String>()
    val delegate = recorder<GiftCardEventDelegate>(calls)
    val machine = DefaultGiftCardOperationStateMachine(
      EmptyHandler(delegate), ConfigureReaderHandler(delegate), AwaitingCardSwipeHandler(delegate),
      ExecutingOperationHandler(delegate), FinishedHandler(delegate),
      recorder<SimpleLogger<ApplicationTrace, ApplicationTraceResult>>(mutableListOf()))
    // A new machine is not active until an operation starts.
    assertFalse(machine.isActive)

    val amount = Amount(2500, CurrencyCode.USD)
    // Starting an operation goes straight to CONFIGURE_READER.
    machine.startOperation(GiftCardOperationType.RELOAD, GiftCardBrand.GIVEX, amount)
    assertEquals(GiftCardOperationState.CONFIGURE_READER, machine.getState())
    // The machine only accepts a swipe after the reader reports that it is waiting for one.
    machine.onWaitingForCardSwipe()
    assertEquals(GiftCardOperationState.AWAITING_CARD_SWIPE, machine.getState())

    // a swipe without a KSN is a bad swipe: back to configuring the reader, nothing requested
    machine.onMagStripeSwipe(GiftCardCollectionData.EncryptedTrackData("e2", "", "6006"))
    assertEquals(GiftCardOperationState.CONFIGURE_READER, machine.getState())
    // The swipe error stays in getData() after the state goes back.
    assertEquals(GiftCardSwipeError.BAD_SWIPE, machine.getData()!!.swipeError)
    // A bad swipe sends no execute request to the delegate.
    assertTrue(calls.none { it.startsWith("requestExecuteOperation") })

    // After a bad swipe, the machine has to wait for a swipe again before the next one counts.
    machine.onWaitingForCardSwipe()
    val track = GiftCardCollectionData.EncryptedTrackData("e2", "ksn1", "6006")
    machine.onMagStripeSwipe(track)
    assertEquals(GiftCardOperationState.EXECUTING_OPERATION, machine.getState())
    // The request carries the track data, operation type, brand and amount in that order, as
    // rendered by their toString.
    assertEquals("requestExecuteOperation($track, RELOAD, GIVEX, $amount)", calls.last())

    // a timeout fails the operation: it finishes and the machine is free for the next one
    machine.onSwipeTimeout()
    assertFalse(machine.isActive)
    // A balance check may start with a null amount.
    machine.startOperation(GiftCardOperationType.CHECK_BALANCE, GiftCardBrand.SVS, null)
    assertEquals(GiftCardOperationState.CONFIGURE_READER, machine.getState())
  }
}
