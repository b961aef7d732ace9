package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/** An icon and a message in one colour; [tag] lets UI tests find the line. */
@Composable
internal fun NoticeLine(icon: ImageVector, text: String, color: Color, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The invoice being paid: its number and the amount due. */
@Composable
internal fun InvoiceSummary(invoiceNo: String, amount: BigDecimal) {
    SectionCard(Modifier.testTag("payment.invoice")) {
        CardPadding {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${L.invoice.title} $invoiceNo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(L.payment.amountDue(amount.currencyText), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** The note under a payment section naming who handles the payment. */
@Composable
internal fun PaymentSectionFooter(text: String) {
    SectionFooter(text)
}

/** The Tap to Pay start button's label; [ButtonLabel] is its body. */
@Composable
internal fun RowScope.TapToPayStartButtonLabel(waiting: MutableState<Boolean>) {
    ButtonLabel(waiting).invoke(this)
}
