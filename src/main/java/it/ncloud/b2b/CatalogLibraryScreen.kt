/*
 * Renders a library of catalog entries from a state snapshot and turns user gestures into
 * callbacks, leaving every file operation to the caller. Entries are grouped into collator-sorted
 * category sections. Each entry's row picks its status and buttons by checking whether its seq is
 * in the busy, cached or failed sets of the state. The two top-level functions hand a local PDF to
 * another app by wrapping it in a FileProvider URI with a temporary read grant, and return false
 * instead of throwing when no app can take it.
 */
package it.ncloud.b2b

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.text.Collator
import java.util.Locale
import kotlin.Pair

/**
 * The offline catalog library.
 *
 * Lists the catalog PDFs grouped by category, and opens or shares them through a
 * FileProvider `content://` URI.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogLibraryScreen(
    state: CatalogLibraryState,
    onOpen: (CatalogEntryUi) -> Unit,
    onRemove: (CatalogEntryUi) -> Unit,
    onShare: (CatalogEntryUi) -> Unit,
    onRefresh: () -> Unit,
) {
    // Regrouping runs only when the entries list changes by equality, not on every recomposition,
    // such as a change to the refresh flag or the status sets.
    val grouped = remember(state.entries) { groupByCategory(state.entries) }

    Scaffold(
        topBar = { TopAppBar(title = { CatalogLibraryScreenTitle(state) }) },
    ) { padding ->
        // A pull calls onRefresh; the empty state scrolls so that it can be pulled too.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            when {
                // An empty list shows the placeholder, whatever the busy, cached and failed sets
                // hold.
                state.entries.isEmpty() -> EmptyLibrary()
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("library.list"),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    // Section item keys use the display name. The grouping gives each section a
                    // distinct name, because names that differ only in case are merged into one
                    // bucket.
                    grouped.forEach { (section, items) ->
                        item(key = "library.section.$section") { SectionHeader(section) }
                        // Entry keys are the bare seq, so every seq must be unique across all
                        // sections, since LazyColumn rejects duplicate keys.
                        items(items, key = { it.seq }) { entry ->
                            CatalogRow(
                                entry = entry,
                                isActive = entry.seq in state.busySeqs,
                                isReady = entry.seq in state.cachedSeqs,
                                isFailed = entry.seq in state.failedSeqs,
                                onOpen = { onOpen(entry) },
                                onRemove = { onRemove(entry) },
                                onShare = { onShare(entry) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The library title, with the number of catalogs once there are any. */
@Composable
internal fun CatalogLibraryScreenTitle(state: CatalogLibraryState) {
    Column {
        Text(L.library.title)
        // The count line is left out, not shown as zero, so an empty library shows just the title.
        if (state.entries.isNotEmpty()) {
            Text(
                L.library.count(state.entries.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Buckets entries by case-insensitive category and sorts the buckets with the locale's
 * collator. The section header shows the [CatalogEntryUi.category] of the first entry in
 * the bucket, so the original casing is kept.
 */
private fun groupByCategory(entries: List<CatalogEntryUi>): List<Pair<String, List<CatalogEntryUi>>> {
    // The list records each lowercase key once, in first-seen order, and the map collects the
    // entries under it. Entries inside a bucket keep their input order.
    val order = mutableListOf<String>()
    val buckets = mutableMapOf<String, MutableList<CatalogEntryUi>>()
    entries.forEach { entry ->
        val key = entry.category.lowercase(Locale.ROOT)
        if (key !in buckets) {
            order.add(key)
            buckets[key] = mutableListOf()
        }
        // The bucket always exists at this point because it was created just above for a new key.
        buckets[key]?.add(entry)
    }
    val collator = Collator.getInstance()
    // The keys are sorted with the default-locale collator, not by code points. Example:
    // categories "Valves", "pumps", "Pumps" give the keys "valves" and "pumps", which sort to
    // pumps then valves. They are shown as "pumps" (the first entry seen) and "Valves".
    return order.sortedWith(collator).map { categoryKey ->
        val display = buckets[categoryKey]?.firstOrNull()?.category ?: categoryKey
        display to (buckets[categoryKey] ?: emptyList())
    }
}

@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun CatalogRow(
    entry: CatalogEntryUi,
    isActive: Boolean,
    isReady: Boolean,
    isFailed: Boolean,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    onShare: () -> Unit,
) {
    // The context is needed only by the system file-size formatter below.
    val context = LocalContext.current
    // While the entry is busy, tapping the row does nothing, so a second open cannot start during
    // a running one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isActive, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("library.entry.${entry.seq}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        // The weight lets the text column take all the width left after the icon, status and
        // buttons.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = entry.name,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the detail caption is weighted, so it shrinks and ellipsizes, while the
                // page and size captions keep their natural width.
                if (entry.detail.isNotEmpty()) {
                    Caption(text = entry.detail, modifier = Modifier.weight(1f))
                }
                // Zero or negative page counts and sizes are treated as unknown and hidden.
                if (entry.pageCount > 0) {
                    Caption(L.library.pages(entry.pageCount))
                }
                if (entry.fileSize > 0) {
                    Caption(Formatter.formatFileSize(context, entry.fileSize))
                }
            }
        }

        Box(modifier = Modifier.testTag("library.status.${entry.seq}"), contentAlignment = Alignment.TopStart) {
            // Checks run in order, so busy beats cached, and cached beats failed. An entry in all
            // three sets shows the spinner.
            when {
                isActive -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                isReady -> StatusLabel(Icons.Filled.CheckCircle, L.library.offline, offlineColor)
                isFailed -> StatusLabel(Icons.Filled.Warning, L.action.retry, warningColor)
                else -> StatusLabel(Icons.Filled.ArrowCircleDown, L.library.tapGet, MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // Share and remove appear only for cached entries, so those callbacks are raised only for
        // entries in the cached set.
        if (isReady) {
            IconButton(onClick = onShare, modifier = Modifier.testTag("library.share.${entry.seq}")) {
                Icon(Icons.Filled.Share, contentDescription = null)
            }
            IconButton(onClick = onRemove, modifier = Modifier.testTag("library.remove.${entry.seq}")) {
                Icon(Icons.Filled.DeleteForever, contentDescription = null)
            }
        }
    }
}

@Composable
internal fun Caption(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun StatusLabel(icon: ImageVector, text: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the text beside it is what accessibility
        // services read.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EmptyLibrary() {
    // The column fills the pull-to-refresh box, and the spaced arrangement with CenterVertically
    // keeps the icon and the two texts grouped 8dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp)
            .testTag("library.empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Icon(
            Icons.AutoMirrored.Filled.LibraryBooks,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(L.library.empty, style = MaterialTheme.typography.titleMedium)
        Text(
            L.library.emptyHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A lighter green on dark backgrounds and a darker green on light ones. */
private val offlineColor: Color
    @Composable
    get() {
        val background = MaterialTheme.colorScheme.background
        val offlineOnLight = Color(0xFF2E7D32)
        val offlineOnDark = Color(0xFF66BB6A)
        // The background brightness is weighted by the Rec. 601 luma factors on channels in the
        // range 0 to 1. Example: white gives 1.0 and picks the light-background green. Black gives
        // 0.0, and a mid grey of 0.4 per channel gives 0.4, both picking the dark-background
        // green.
        val luminance = background.red * 0.299 + background.green * 0.587 + background.blue * 0.114
        return if (luminance < 0.5) offlineOnDark else offlineOnLight
    }

/** The FileProvider authority, derived from the application id. */
private fun authorityOf(context: Context): String = "${context.packageName}.fileprovider"

/** Builds a `content://` [Uri] for [file] via the FileProvider configuration. */
private fun Context.contentUriOf(file: File): Uri =
    FileProvider.getUriForFile(this, authorityOf(this), file)

/**
 * Opens the PDF in the device's own viewer. Returns `false` when no activity can handle a
 * PDF view intent.
 */
fun openPdf(context: Context, file: File): Boolean {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // FileProvider throws IllegalArgumentException for a file outside its configured paths,
        // and that exception is not caught here, so the file must live in a shared directory.
        setDataAndType(context.contentUriOf(file), "application/pdf")
        // Without this grant the receiving viewer could not read the content URI, because the
        // provider does not export its files.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Only the missing-handler case is turned into false. Any other failure from startActivity
    // still propagates to the caller.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Shares the PDF via the system chooser. Returns `false` when no activity can handle one. */
fun sharePdf(context: Context, file: File): Boolean {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        // The file is passed as a stream extra, not as intent data, which is how ACTION_SEND
        // carries an attachment.
        putExtra(Intent.EXTRA_STREAM, context.contentUriOf(file))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser is given no title, so the system shows its default prompt. The chooser also lets
    // the user pick a target each time instead of reusing a default app.
    val chooser = Intent.createChooser(intent, null)
    return try {
        context.startActivity(chooser)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
