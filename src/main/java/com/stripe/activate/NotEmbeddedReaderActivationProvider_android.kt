package com.stripe.activate

import com.stripe.proto.api.rest.ConnectionType
import com.stripe.stripeterminal.external.models.TapUseCase

/**
 * The [ConnectionType] value of a [TapUseCase].
 */
internal fun TapUseCase.toConnectionType(): ConnectionType {
    // This when has no else branch, so every TapUseCase subtype needs its own branch.
    return when (this) {
        is TapUseCase.Pay -> ConnectionType.tap_to_pay
        is TapUseCase.Verify -> ConnectionType.tap_to_verify
    }
}

/**
 * Whether the current [TapUseCase] should activate with "expanded" location information.
 */
internal fun TapUseCase.shouldActivateWithExpandedLocation(): Boolean {
    // Pay activates with expanded location; Verify does not.
    return when (this) {
        is TapUseCase.Pay -> true
        is TapUseCase.Verify -> false
    }
}
