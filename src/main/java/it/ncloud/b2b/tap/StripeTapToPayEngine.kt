/*
 * Decides whether this device can take contactless payments through Stripe Terminal and reports
 * the outcome as a TapToPayProbe. It checks fine-location permission first, then asks the shared
 * Terminal instance about non-simulated tap-to-pay readers. A negative answer or a thrown error
 * becomes Unsupported with a readable reason.
 */
package it.ncloud.b2b.tap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stripe Terminal 의 `supportsReadersOfType` 로 TapToPay 가능성을 판정한다.
 * 위치 권한은 별도로 확인하고, 권한이 없으면 NeedsLocation 을 준다.
 */
class StripeTapToPayEngine : TapToPayEngine {
    /**
     * Runs on the IO dispatcher, so a caller on the main thread can suspend on it.
     */
    override suspend fun probe(context: Context): TapToPayProbe = withContext(Dispatchers.IO) {
        // 위치 권한이 없으면 SDK 를 부르기 전에 NeedsLocation 반환.
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return@withContext TapToPayProbe.NeedsLocation

        // Anything thrown here, including by Terminal.getInstance(), is returned as Unsupported
        // rather than propagated.
        try {
            val support = Terminal.getInstance().supportsReadersOfType(
                deviceType = DeviceType.TAP_TO_PAY_DEVICE,
                discoveryConfiguration = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(
                    isSimulated = false
                )
            )
            if (support.isSupported) {
                TapToPayProbe.Ready
            } else {
                // The reason falls back from the error message to the error's class name, then to
                // fixed text when no error is attached.
                val reason = support.error?.message
                    ?: support.error?.javaClass?.simpleName
                    ?: "지원하지 않는 기기"
                TapToPayProbe.Unsupported(reason)
            }
        } catch (t: Throwable) {
            // 예외도 제외 사유로 노출
            TapToPayProbe.Unsupported(t.message ?: t.javaClass.simpleName)
        }
    }
}

/** 프로덕션 엔진 팩토리. */
fun createTapToPayEngine(): TapToPayEngine = StripeTapToPayEngine()
