/*
 * Renders a pack-aware quantity stepper. The minus and plus buttons move the quantity through
 * PackQuantity.previous and PackQuantity.next. A digit-only text field accepts typed values capped
 * at 9,999. When the pack step is above one, a pack label and an optional round-to button are also
 * shown. Every change leaves through onChange, so the caller owns quantity and must pass the new
 * value back in. The field keeps its own text buffer, and a focus flag decides when outside
 * quantity changes may overwrite that buffer.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.PackQuantity

/**
 * Quantity selector that increments/decrements by the product's pack step and also allows
 * direct typing.
 */
@Composable
fun PackQtyField(packSize: Int, quantity: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Used only to decide whether the pack label and round button appear, and to supply the value
    // they use.
    val step = PackQuantity.step(packSize)
    // Held as state so that the LaunchedEffect below restarts whenever focus changes, not only
    // when quantity changes.
    val hasFocus = remember { mutableStateOf(false) }
    // Local edit buffer so the user can clear the field and type a fresh number.
    val textField = remember { mutableStateOf(TextFieldValue(if (quantity == 0) "" else quantity.toString())) }

    // Keep in sync with external quantity changes (e.g. +/- buttons) when the field is not focused.
    LaunchedEffect(quantity, hasFocus.value) {
        // While focused, the typed text is left as is. For example, typing "007" sends onChange(7)
        // but keeps showing "007"; after blur, if quantity is 7, the buffer becomes "7".
        if (!hasFocus.value) {
            val expected = if (quantity == 0) "" else quantity.toString()
            // Replacing only on a real difference keeps the current selection when the text
            // already matches.
            if (expected != textField.value.text) {
                textField.value = TextFieldValue(expected)
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        StepButton(
            icon = Icons.Filled.Remove, label = L.action.decrease, enabled = quantity > 0,
            onClick = { onChange(PackQuantity.previous(quantity, packSize)) }
        )
        // Typed values above the cap are clamped: "12345" parses to 12345 and sends
        // onChange(9999). The field keeps showing "12345" until focus leaves and the caller's
        // quantity is written back.
        OutlinedTextField(
            value = textField.value,
            onValueChange = { newText ->
                val filtered = newText.text.filter { it.isDigit() }
                textField.value = if (filtered != newText.text) {
                    // Removing characters can leave the old selection pointing past the new text,
                    // so the cursor is moved to the end of the filtered string.
                    newText.copy(text = filtered, selection = androidx.compose.ui.text.TextRange(filtered.length))
                } else newText
                // Digits too many for an Int are over the cap too.
                val value = filtered.toIntOrNull() ?: if (filtered.isEmpty()) 0 else Int.MAX_VALUE
                onChange(value.coerceAtMost(9_999))
            },
            singleLine = true,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            placeholder = { Text("0") },
            modifier = Modifier
                .width(84.dp)
                .testTag("qty.field")
                .onFocusChanged { focusState ->
                    val wasFocused = hasFocus.value
                    // wasFocused was read before this write, so the check below fires only on the
                    // unfocused-to-focused transition, not on every focus event.
                    hasFocus.value = focusState.isFocused
                    if (!wasFocused && focusState.isFocused) {
                        // Select all text when gaining focus so the user can simply type a new number.
                        textField.value = textField.value.copy(
                            selection = androidx.compose.ui.text.TextRange(0, textField.value.text.length)
                        )
                    }
                }
        )
        // Enabled below the same 9,999 cap that typed input is clamped to.
        StepButton(
            icon = Icons.Filled.Add, label = L.action.increase, enabled = quantity < 9_999,
            onClick = { onChange(PackQuantity.next(quantity, packSize)) }
        )
        if (step > 1) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
                Text(L.catalog.packOf(step), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Offered only for a positive quantity that PackQuantity.isWholePack does not
                // accept for this step.
                if (quantity > 0 && !PackQuantity.isWholePack(quantity, step)) {
                    val rounded = PackQuantity.rounded(quantity, step)
                    // rounded is computed during composition and captured by the click lambda, so
                    // the button sends the same value its label shows.
                    TextButton(onClick = { onChange(rounded) }, modifier = Modifier.testTag("qty.roundTo")) {
                        Text(L.catalog.roundTo(rounded), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun StepButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Square 40dp button with no padding. The label is set on the button's semantics and the
    // icon's description is null, so accessibility services read the label once.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
            .size(40.dp)
            .semantics { contentDescription = label }
    ) { Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp)) }
}
