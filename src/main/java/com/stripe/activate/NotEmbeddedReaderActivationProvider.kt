/*
 * Builds reader activation info for a device with no built-in reader from its connection
 * configuration. Tap to Pay configurations pass on their use case's connection type and
 * expanded-location flag; any other configuration gets NotEmbedded with its defaults.
 */
package com.stripe.activate

import com.stripe.stripeterminal.external.models.ConnectionConfiguration

/**
 * Implementation of [ReaderActivationInfoProvider] for devices that do not include
 * built-in reader capabilities.
 */
internal object NotEmbeddedReaderActivationProvider : ReaderActivationInfoProvider {
    override fun getInfo(
        connectionConfiguration: ConnectionConfiguration,
    ): ReaderActivationInfo {
        return if (connectionConfiguration is ConnectionConfiguration.TapToPayConnectionConfiguration) {
            val tapUseCase = connectionConfiguration.useCase
            // For example, a Pay use case gives tap_to_pay with expanded location on, and Verify
            // gives tap_to_verify with it off.
            ReaderActivationInfo.NotEmbedded(
                connectionType = tapUseCase.toConnectionType(),
                shouldActivateWithExpandedLocation = tapUseCase.shouldActivateWithExpandedLocation(),
            )
        } else {
            ReaderActivationInfo.NotEmbedded()
        }
    }
}
