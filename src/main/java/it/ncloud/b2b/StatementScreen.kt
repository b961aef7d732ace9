/*
 * Shows the state of the account statement PDF inside a scaffold with a top bar. The body picks
 * one of three views from StatementState: a spinner while loading, open and share buttons once a
 * file exists (with a warning line for an offline copy), or the failure text with a retry. The
 * toolbar reload and the retry both call onReload. The toolbar reload is disabled while loading,
 * so a load cannot be restarted from there mid-way.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The account statement PDF: loading, then open and share buttons (with the saved date when the
 * copy is an offline one), or the failure with a retry. A back button shows only with [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatementScreen(
    state: StatementState,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onReload: () -> Unit,
    onBack: (() -> Unit)?,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(L.statement.title) },
                navigationIcon = {
                    if (onBack != null) {
                        // The back button is composed only when onBack is non-null; otherwise the
                        // navigation slot stays empty.
                        IconButton(onClick = onBack, modifier = Modifier.testTag("statement.back")) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = onReload,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("statement.reload"),
                    ) {
                        // Only the refresh icon carries a content description; the back, document
                        // and warning icons have none.
                        Icon(Icons.Filled.Refresh, contentDescription = L.action.refresh)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // Loading wins over hasFile, so a file already held is not shown while a load runs. A
            // state that is neither loading nor holding a file falls to the failure view.
            when {
                state.isLoading -> {
                    CircularProgressIndicator(Modifier.testTag("statement.loading"))
                    Text(L.statement.loading, style = MaterialTheme.typography.bodyMedium)
                }
                state.hasFile -> {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // A null savedAtText leaves the date empty in the offline-copy text rather
                    // than hiding the warning.
                    if (state.isStaleCopy) {
                        Text(
                            L.statement.offlineCopy(state.savedAtText ?: ""),
                            modifier = Modifier.testTag("statement.stale"),
                            color = warningColor,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Open fills the width as a filled button, with share outlined below it.
                    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth().testTag("statement.open")) {
                        Text(L.action.viewPdf)
                    }
                    OutlinedButton(onClick = onShare, modifier = Modifier.fillMaxWidth().testTag("statement.share")) {
                        Text(L.action.share)
                    }
                }
                else -> {
                    Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(48.dp), tint = warningColor)
                    // A null failure falls back to the generic failed message.
                    Text(
                        state.failure ?: L.statement.failed,
                        modifier = Modifier.testTag("statement.failure"),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Retry calls the same onReload as the toolbar button.
                    Button(onClick = onReload, modifier = Modifier.testTag("statement.retry")) {
                        Text(L.action.retry)
                    }
                }
            }
        }
    }
}
