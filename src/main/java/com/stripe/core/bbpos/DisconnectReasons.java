package com.stripe.core.bbpos;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.core.bbpos.hardware.api.DisconnectReason;

/**
 * Calls the served wrapper's reason mapping. Its Kotlin metadata types the reason with the BBPOS
 * SDK's original package, so Kotlin callers can't pass the relocated reason; Java sees the real
 * signature (and, in this package, the protected method).
 */
final class DisconnectReasons {
    private DisconnectReasons() {
    }

    static DisconnectReason toProto(BbposDeviceListenerWrapperImpl wrapper, BBDeviceController.DisconnectReason reason) {
        return wrapper.toDisconnectReasonProto(reason);
    }
}
