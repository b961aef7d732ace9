/*
 * Turns one probe result into a single notice line, choosing the icon, text, colour and test tag
 * for each outcome. Ready shows a check in the primary colour. Unsupported shows a cancel icon in
 * the error colour, with its reported reason in the text. NeedsLocation and NotBuilt both show a
 * warning in the tertiary colour and differ only by text and tag.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import it.ncloud.b2b.tap.TapToPayProbe

internal class ProbeNoticeItem(
    private val result: TapToPayProbe,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Only Unsupported carries data; the is-check smart-casts result so that its reason can be
        // read.
        when (result) {
                is TapToPayProbe.Ready -> NoticeLine(
                    Icons.Filled.CheckCircle, L.payment.tapDeviceOk,
                    MaterialTheme.colorScheme.primary, "payment.tapDeviceOk",
                )

                is TapToPayProbe.Unsupported -> NoticeLine(
                    Icons.Filled.Cancel, L.payment.tapDeviceNo(result.reason),
                    MaterialTheme.colorScheme.error, "payment.tapDeviceNo",
                )

                is TapToPayProbe.NeedsLocation -> NoticeLine(
                    Icons.Filled.Warning, L.payment.tapNeedsLocation,
                    MaterialTheme.colorScheme.tertiary, "payment.tapNeedsLocation",
                )

                is TapToPayProbe.NotBuilt -> NoticeLine(
                    Icons.Filled.Warning, L.payment.tapNotReady,
                    MaterialTheme.colorScheme.tertiary, "payment.tapNotBuilt",
                )
            }
    }
}
