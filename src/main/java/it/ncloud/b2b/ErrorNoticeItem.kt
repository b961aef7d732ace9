/*
 * Shows one error message as a list row, drawn by NoticeLine with a cancel icon.
 */
package it.ncloud.b2b

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ErrorNoticeItem(
    private val message: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Uses the theme's error colour, and the "check.error" tag lets UI tests find the row.
        NoticeLine(
            icon = Icons.Filled.Cancel,
            text = message,
            color = MaterialTheme.colorScheme.error,
            tag = "check.error",
        )
    }
}
