/*
 * Two Compose tabs fetch PDFs through AppModel, hand them to a viewer or share target, and report
 * failures in one shared snackbar overlay. LibraryTab keeps sets of busy, cached and failed
 * catalog seqs in composition state. Coroutines launched from row callbacks update those sets, and
 * the screen gets them together with the model's catalog list. StatementTab loads one statement
 * PDF in an effect keyed on the customer and a retry counter, then maps the result into
 * StatementState. Both tabs look up the hosting Activity once, so open and share calls get it when
 * one wraps the context.
 */
package it.ncloud.b2b

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import it.ncloud.b2b.core.CatalogEntry
import kotlinx.coroutines.launch

/** Catalog Library tab. */
@Composable
fun LibraryTab(model: AppModel) {
    val context = LocalContext.current
    // If no Activity wraps the context, the plain context is used instead; keying on context means
    // the lookup only runs again when the context changes.
    val host = remember(context) { context.findActivity() ?: context }
    val scope = rememberCoroutineScope()
    val notice = remember { SnackbarHostState() }
    // These sets are always replaced with new ones and never changed in place, so each assignment
    // is seen as a state change and triggers recomposition.
    var busySeqs by remember { mutableStateOf(setOf<Int>()) }
    var failedSeqs by remember { mutableStateOf(setOf<Int>()) }
    /** Seqs whose PDF is already cached — maintained here so the screen reads it without any I/O in composition. */
    var cachedSeqs by remember { mutableStateOf(setOf<Int>()) }

    // The list is fetched when the tab is shown, and again on a pull to refresh.
    LaunchedEffect(Unit) { model.loadCatalogs() }
    val catalogs = model.catalogs
    // Keyed on the list itself, so the cache check runs again whenever the model exposes a
    // different catalog list.
    LaunchedEffect(catalogs) {
        cachedSeqs = catalogs.filter { model.cachedCatalog(it) != null }.map { it.seq }.toSet()
    }
    /** The UI list is remembered on the catalogs list so it is only rebuilt when the catalogs change. */
    val entries = remember(catalogs) { catalogs.map { it.toUi() } }

    PdfNotice(notice) {
        // The trailing lambda is the pull-to-refresh action, and isRefreshing follows the model's
        // Syncing stage.
        CatalogLibraryScreen(
            state = CatalogLibraryState(
                entries = entries,
                busySeqs = busySeqs,
                cachedSeqs = cachedSeqs,
                failedSeqs = failedSeqs,
                isRefreshing = model.stage is AppModel.Stage.Syncing,
            ),
            onOpen = onOpen@{ ui ->
                val entry = catalogs.firstOrNull { it.seq == ui.seq } ?: return@onOpen
                scope.launch {
                    // The failure mark is cleared first so that a retry removes it; a cached copy
                    // is preferred over downloading.
                    failedSeqs = failedSeqs - entry.seq
                    val local = model.cachedCatalog(entry) ?: run {
                        busySeqs = busySeqs + entry.seq
                        try {
                            model.openCatalog(entry)
                        } finally {
                            // This runs in finally so the row stops showing busy even when
                            // openCatalog throws or the coroutine is cancelled.
                            busySeqs = busySeqs - entry.seq
                        }
                    } ?: run {
                        // A null from openCatalog marks the row failed and ends the attempt
                        // without opening anything.
                        failedSeqs = failedSeqs + entry.seq
                        return@launch
                    }
                    // Reaching here means a local copy exists, so a fresh download also marks the
                    // row cached.
                    cachedSeqs = cachedSeqs + entry.seq
                    if (!openPdf(host, local)) notice.showSnackbar(L.library.noViewer)
                }
            },
            onRemove = onRemove@{ ui ->
                val entry = catalogs.firstOrNull { it.seq == ui.seq } ?: return@onRemove
                scope.launch {
                    model.removeCatalog(entry)
                    cachedSeqs = cachedSeqs - entry.seq
                    failedSeqs = failedSeqs - entry.seq
                }
            },
            onShare = onShare@{ ui ->
                val entry = catalogs.firstOrNull { it.seq == ui.seq } ?: return@onShare
                scope.launch {
                    // Sharing only works on a copy that is already cached; with none, nothing
                    // happens and no notice is shown.
                    val local = model.cachedCatalog(entry) ?: return@launch
                    if (!sharePdf(host, local)) notice.showSnackbar(L.library.failed)
                }
            },
        ) { model.loadCatalogs() }
    }
}

/** Statement tab. */
@Composable
fun StatementTab(model: AppModel, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val host = remember(context) { context.findActivity() ?: context }
    val scope = rememberCoroutineScope()
    val notice = remember { SnackbarHostState() }
    // Starts true so the first frame shows loading before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var prepared by remember { mutableStateOf(StatementPdfLoad()) }
    /** Bump to re-trigger the loader on retry — the LaunchedEffect key reads this so assigning a fresh value replays. */
    var reloads by remember { mutableIntStateOf(0) }

    if (onBack != null) {
        BackHandler(onBack = onBack)
    }
    // Reloads when the customer changes or on retry.
    LaunchedEffect(model.customerSeq, reloads) {
        loading = true
        try {
            prepared = statementLoad(model)
        } finally {
            // On a throw, loading is still cleared while prepared keeps its previous value.
            loading = false
        }
    }

    PdfNotice(notice) {
        StatementScreen(
            state = StatementState(
                isLoading = loading,
                hasFile = prepared.file != null,
                failure = prepared.failure,
                isStaleCopy = prepared.savedAtText != null,
                savedAtText = prepared.savedAtText,
            ),
            onOpen = {
                val file = prepared.file
                if (file != null && !openPdf(host, file)) {
                    // openPdf runs directly in the click handler; only the snackbar needs a
                    // coroutine, because showSnackbar suspends.
                    scope.launch { notice.showSnackbar(L.library.noViewer) }
                }
            },
            onShare = {
                val file = prepared.file
                if (file != null && !sharePdf(host, file)) {
                    scope.launch { notice.showSnackbar(L.library.failed) }
                }
            },
            onReload = { reloads++ },
            onBack = onBack,
        )
    }
}

/** Loads the statement PDF, falling back to the model's failure text (or a generic one) when there is none. */
private suspend fun statementLoad(model: AppModel): StatementPdfLoad {
    // A null file becomes a failure text; otherwise any stale saved-at text goes along, and the
    // screen treats its presence as a stale copy.
    val file = model.statementPDF()
    return if (file == null) {
        StatementPdfLoad(failure = model.statementFailure ?: L.statement.failed)
    } else {
        StatementPdfLoad(file = file, savedAtText = model.statementStaleSavedAtText)
    }
}

/** One overlay for PDF viewer/share failures on either tab. */
@Composable
private fun PdfNotice(state: SnackbarHostState, content: @Composable () -> Unit) {
    // The Box stacks the snackbar above the tab content at the bottom centre; the test tag lets UI
    // tests find it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()
        SnackbarHost(
            state,
            Modifier.align(Alignment.BottomCenter).testTag ( "pdf.notice" ),
        )
    }
}

private fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        // Activity is itself a ContextWrapper, so it is checked inside the loop; unwrapping stops
        // at the first context that is not a wrapper.
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Maps a catalog entry to its UI row. */
private fun CatalogEntry.toUi() = CatalogEntryUi(
    seq = seq,
    name = name,
    category = category,
    detail = detail,
    pageCount = pageCount,
    fileSize = fileSize,
)
