/*
 * Picks the payment button's text from one shared waiting flag, showing a cancel action while
 * waiting and the payment method otherwise. Reading the flag during composition makes the label
 * recompose when the flag flips.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight

/**
 * Button label: cancel while waiting, otherwise the payment method.
 */
internal class ButtonLabel(
    private val waiting: MutableState<Boolean>,
) {
    @Composable
    fun invoke(buttonScope: RowScope) {
        val isWaiting by waiting
        Text(
            if (isWaiting) L.action.cancel else L.payment.methodTap,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
