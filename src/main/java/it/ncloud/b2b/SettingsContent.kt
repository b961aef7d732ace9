/*
 * Renders the settings as radio groups: one row per appearance and one per language option, each
 * marked selected by comparing it with the current state, followed by a note under the language
 * list. A tap only reports the choice, so the selection mark moves only when the caller sends a
 * new SettingsState.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Appearance and language choices; each pick goes straight to its callback. */
@Composable
internal fun SettingsContent(
    state: SettingsState,
    onAppearance: (AppPreferences.Appearance) -> Unit,
    onLanguage: (String?) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(L.settings.appearance, style = MaterialTheme.typography.titleSmall)
        // Each appearance row is tagged with its rawValue, so tests find rows by that value and
        // not by the shown title.
        AppPreferences.Appearance.entries.forEach { appearance ->
            SettingsOption(appearance.title, state.appearance == appearance, "settings.appearance.${appearance.rawValue}") {
                onAppearance(appearance)
            }
        }
        Text(
            L.settings.language,
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // The null tag is "follow the system" and is tagged as such.
        state.languageOptions.forEach { (tag, name) ->
            SettingsOption(name, state.language == tag, "settings.language.${tag ?: "system"}") { onLanguage(tag) }
        }
        Text(
            L.settings.languageNote,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One radio row: the whole Row is the selectable target with the radio-button role, so the
 * RadioButton gets a null onClick and only shows the state, and a tap anywhere on the row calls
 * onClick.
 */
@Composable
private fun SettingsOption(title: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // testTag comes before the padding, so the tagged node spans the padded row.
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .testTag(tag)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.bodyMedium)
    }
}
