package it.ncloud.b2b

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the payment-methods list.
 */
internal data class MethodItem(
    val icon: ImageVector,
    val title: String,
    val detail: String?,
    val tag: String,
    val choice: PaymentMethodChoice,
)
