package it.ncloud.b2b

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Tap to Pay check asks for location; refused, the notice asks for it, granted, the device is probed. */
class TapToPayTest : AppTest() {
    @Test fun deviceCheck() {
        signIn()
        openInvoices()
        tag("invoice.pay.INV-7003").performClick()
        show("payment.method.tap").performClick()
        waitTag("payment.tapGuide")
        show("payment.tapNotBuilt")

        // The user refuses the location permission.
        show("payment.tapCheck").performClick()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        show("payment.tapNeedsLocation")

        // Granted: the probe asks Stripe Terminal, which this host can't run.
        shadowOf(compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        show("payment.tapCheck").performClick()
        show("payment.tapDeviceNo")

        show("payment.tapStart").performClick()
        show("payment.tapGuide").assertTextEquals(L.payment.tapHold)
    }
}
