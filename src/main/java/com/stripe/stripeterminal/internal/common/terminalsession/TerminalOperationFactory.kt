/*
 * Combines the per-feature operation factories into one type and adds a default builder for an
 * easy-connect flow. That builder joins a discovery operation and a connect-reader operation into
 * one cancelable composite. A discovery listener stores the first reported reader in a hand-made
 * Lazy, and the connect operation receives that Lazy. The connect operation therefore reads the
 * reader only when it asks for the value, not when the composite is built.
 */
package com.stripe.stripeterminal.internal.common.terminalsession

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.models.EasyConnectConfiguration
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.internal.common.terminalsession.activate.ActivateReaderOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.collectdata.CollectDataOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.connect.ConnectReaderOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.discovery.ReaderDiscoveryOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.display.DisplayOperationsFactory
import com.stripe.stripeterminal.internal.common.terminalsession.eventrecord.ReadEventRecordOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.payment.PaymentIntentOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.polling.ReaderBatteryInfoOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.polling.ReaderRssiInfoOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.printer.PrinterOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.reboot.RebootReaderOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.refund.RefundOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.reset.ResetPaymentStateOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.settings.ReaderSettingsOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.setup.SetupIntentOperationFactory
import com.stripe.stripeterminal.internal.common.terminalsession.update.UpdatesOperationFactory

interface TerminalOperationFactory :
    ActivateReaderOperationFactory,
    CollectDataOperationFactory,
    ConnectReaderOperationFactory,
    DisplayOperationsFactory,
    PaymentIntentOperationFactory,
    PrinterOperationFactory,
    ReadEventRecordOperationFactory,
    ReaderBatteryInfoOperationFactory,
    ReaderRssiInfoOperationFactory,
    ReaderDiscoveryOperationFactory,
    ReaderSettingsOperationFactory,
    RebootReaderOperationFactory,
    RefundOperationFactory,
    ResetPaymentStateOperationFactory,
    SetupIntentOperationFactory,
    UpdatesOperationFactory {

    fun easyConnectOperation(
        easyConnectConfiguration: EasyConnectConfiguration,
        readerCallback: ReaderCallback
    ): CompositeOperation.Cancelable {
        // Holds the reader found by discovery until the connect operation needs it
        val lazyReader = object : Lazy<Reader> {
            // Stays null until discovery reports a reader; reading value before then throws
            // IllegalStateException from checkNotNull.
            var reader: Reader? = null

            override val value: Reader
                get() = checkNotNull(reader)

            override fun isInitialized(): Boolean = reader != null
        }

        val discoveryListener = object : DiscoveryListener {
            override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                // Each update overwrites the stored reader with the first one in the list; an
                // empty list leaves any earlier choice in place.
                readers.firstOrNull()?.let { lazyReader.reader = it }
            }
        }

        val discoverReadersCallback = object : Callback {
            // Empty, because on success the composite, not this callback, decides whether the
            // connect step runs.
            override fun onSuccess() {
            }

            override fun onFailure(e: TerminalException) {
                // Discovery errors go to the reader callback, so the caller learns of failures
                // from either step through one callback.
                readerCallback.onFailure(e)
            }
        }

        // Passing "EasyConnectOperation" as the name tags both children with it; discovery gets
        // index "1/2" and the connect operation's name as next_operation. Construction throws
        // IllegalArgumentException unless at least one of the two children is TerminalCancelable.
        return CompositeOperation.Cancelable(
            listOf(
                createDiscoveryOperation(
                    easyConnectConfiguration.discoveryConfiguration,
                    discoveryListener,
                    discoverReadersCallback
                ),
                createConnectReaderOp(
                    lazyReader,
                    easyConnectConfiguration.connectionConfiguration,
                    readerCallback,
                )
            ),
            "EasyConnectOperation"
        )
    }
}
