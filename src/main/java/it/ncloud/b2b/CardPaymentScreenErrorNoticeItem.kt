/*
 * Builds a lazy-list item content lambda that shows the given text as a notice line with a filled
 * cancel icon, the error theme color and the "payment.error" tag.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal fun cardPaymentScreenErrorNoticeItem(
    text: String,
): @Composable LazyItemScope.() -> Unit = {
    NoticeLine(
        Icons.Filled.Cancel,
        text,
        MaterialTheme.colorScheme.error,
        "payment.error",
    )
}
