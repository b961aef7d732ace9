/*
 * Shared Compose helpers: locale-aware time and date formatting, layout direction from a language
 * tag, theme-dependent status colors, and small card, divider and label building blocks. The three
 * locale functions resolve a language tag the same way, falling back to Locale.getDefault() when
 * it is null or empty, so LocalAppLanguage's value can be passed straight in. The color getters
 * read MaterialTheme's background, so they must be read during composition and follow whichever
 * theme is current.
 */
package it.ncloud.b2b

import android.text.TextUtils
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import it.ncloud.b2b.core.getMoneyString
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Defaults to null, which the functions below treat as the device locale; a provider higher in the
 * tree overrides it.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String?> = staticCompositionLocalOf { null }

// Wrapped in left-to-right isolate marks so the amount renders correctly inside RTL text.
val BigDecimal.currencyText: String
    get() = "\u2066$${getMoneyString()}\u2069"

/**
 * The first color is used when luminanceIsDark reports a dark background, the second otherwise.
 */
val warningColor: Color
    @Composable
    get() = if (MaterialTheme.colorScheme.background.luminanceIsDark()) {
        Color(0xFFFFB74D)
    } else {
        Color(0xFFE65100)
    }

/**
 * Same dark/light switch as warningColor, so both change together when the theme changes.
 */
val successColor: Color
    @Composable
    get() = if (MaterialTheme.colorScheme.background.luminanceIsDark()) {
        Color(0xFF81C784)
    } else {
        Color(0xFF2E7D32)
    }

// Perceived brightness using Rec. 601 luma weights.
private fun Color.luminanceIsDark(): Boolean =
    ((red * 0.299) + (green * 0.587) + (blue * 0.114)) < 0.5

/**
 * Only the time is formatted, with no date; for example, a "de" tag uses German conventions.
 */
fun shortTimeText(at: Date, language: String?): String {
    val locale = if (!language.isNullOrEmpty()) {
        Locale.forLanguageTag(language)
    } else {
        Locale.getDefault()
    }
    return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(at)
}

/**
 * Medium date style is paired with short time style.
 */
fun shortDateTimeText(at: Date, language: String?): String {
    val locale = if (!language.isNullOrEmpty()) {
        Locale.forLanguageTag(language)
    } else {
        Locale.getDefault()
    }
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(at)
}

/**
 * Any locale not reported as RTL, including an unrecognised tag, maps to Ltr.
 */
fun layoutDirectionFor(language: String?): LayoutDirection {
    val locale = if (!language.isNullOrEmpty()) {
        Locale.forLanguageTag(language)
    } else {
        Locale.getDefault()
    }
    return if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }
}

/**
 * Fills the available width; children stack from the top and align to the start edge, which is the
 * right side in RTL.
 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 6.dp
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

@Composable
fun CardPadding(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
        content = { content() }
    )
}

/**
 * A 16 dp start inset matches CardPadding's horizontal padding, so the divider begins where row
 * content begins.
 */
@Composable
fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * Uses the stock Material 3 light or dark scheme; the caller decides darkTheme.
 */
@Composable
fun B2BTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
