/*
 * Renders a text button labelled with an X glyph that calls onClose when tapped.
 */
package it.ncloud.b2b

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Left slot: close button (X).
 */
@Composable
internal fun CartCloseButton(onClose: () -> Unit) {
    TextButton(
        onClick = onClose,
        content = { Text("✕") },
    )
}
