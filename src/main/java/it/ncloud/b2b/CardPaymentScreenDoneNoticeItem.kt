/*
 * Builds a lazy-list item content lambda that shows the given text as a notice line with a filled
 * check-circle icon, the primary theme color and the "payment.done" tag.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal fun cardPaymentScreenDoneNoticeItem(
    text: String,
): @Composable LazyItemScope.() -> Unit = {
    NoticeLine(
        Icons.Filled.CheckCircle,
        text,
        MaterialTheme.colorScheme.primary,
        "payment.done",
    )
}
