/*
 * Checks how DefaultGiftCardHealthLogger reports failed gift card operations. It uses two real
 * HealthLoggers, one for the discrete scope and one for the stage scope, and shares one listener
 * between them. The listener records each metric as its type, FailureReason tag and
 * TerminalExceptionCode tag. The metric logger and log writer are proxies, so only what the
 * listener sees is checked.
 */
package com.stripe.stripeterminal.internal.common.log

import com.stripe.giftcards.GiftCardBrand
import com.stripe.giftcards.GiftCardOperationType
import com.stripe.jvmcore.logging.HealthLogger
import com.stripe.jvmcore.logging.HealthMetricListener
import com.stripe.jvmcore.logging.MetricType
import com.stripe.loggingmodels.Metric
import com.stripe.loggingmodels.MetricLogger
import com.stripe.loggingmodels.Outcome
import com.stripe.logwriter.LogWriter
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.DiscreteScope
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.GiftCardDomain
import com.stripe.proto.terminal.clientlogger.pub.message.health.domains.giftcard.StageScope
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException
import java.lang.reflect.Proxy

class GiftCardHealthLoggerTest {
  /**
   * A proxy method returning null for a primitive long would throw NullPointerException when
   * unboxed, so long-returning calls get 0L. Calls that return Metric get one built from their
   * first three arguments, and all other calls get null.
   */
  private inline fun <reified T> silent(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
      when (m.returnType) {
        java.lang.Long.TYPE -> 0L
        Metric::class.java -> Metric(args[0] as String, args[1] as String, args[2] as String, emptyList(), 0L)
        else -> null
      }
    } as T

  @Test fun `failures are counted with their reason, unexpected ones once more, and the timer ends`() {
    val metrics = mutableListOf<String>()
    val listener = object : HealthMetricListener {
      override fun onHealthMetricLogged(domain: String, scope: String, event: String, type: MetricType, value: Long?, tags: Map<String, String>, outcome: Outcome, cause: Throwable?) {
        metrics += "$type ${tags["FailureReason"]} ${tags["TerminalExceptionCode"]}"
      }
    }
    val discrete = HealthLogger(GiftCardDomain::class.java, GiftCardDomain.Builder::class.java, { d -> gift_card(d) },
      DiscreteScope::class.java, DiscreteScope.Builder::class.java, { s -> discrete(s) }, silent<MetricLogger>(), false, listOf(listener), silent<LogWriter>())
    val stage = HealthLogger(GiftCardDomain::class.java, GiftCardDomain.Builder::class.java, { d -> gift_card(d) },
      StageScope::class.java, StageScope.Builder::class.java, { s -> stage(s) }, silent<MetricLogger>(), false, listOf(listener), silent<LogWriter>())
    val health = DefaultGiftCardHealthLogger(discrete, stage)

    // operationStarted gives the value that operationFailed takes to end the operation's timer.
    health.operationFailed(health.operationStarted(), GiftCardOperationType.ACTIVATE,
      TerminalException(TerminalErrorCode.CANCELED, "canceled"), GiftCardBrand.SVS)
    // A CANCELED error is classed as MERCHANT_CANCELLED with no exception code tag, giving one
    // counter and then the timer.
    assertEquals(listOf("COUNTER MERCHANT_CANCELLED null", "TIMER MERCHANT_CANCELLED null"), metrics)

    metrics.clear()
    health.operationFailed(health.operationStarted(), GiftCardOperationType.ACTIVATE,
      TerminalException(TerminalErrorCode.READER_COMMUNICATION_ERROR, "lost", IOException()), GiftCardBrand.SVS)
    // An unexpected error with a cause gives three metrics, one more than a cancel.
    assertEquals(3, metrics.size)
    // The middle metric is the extra counter, tagged with the error code's log string and no
    // FailureReason.
    assertEquals("COUNTER null ${TerminalErrorCode.READER_COMMUNICATION_ERROR.toLogString()}", metrics[1])
  }
}
