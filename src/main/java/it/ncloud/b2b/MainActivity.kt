/*
 * Hosts the app's one activity and the Compose entry points for its stages and main tabs. The
 * activity starts the retained AppModel, wraps the content in theme, layout direction and language
 * taken from AppPreferences, and hands both objects to AppRoot. AppRoot picks a screen from
 * model.stage, passing state snapshots read from model fields plus lambdas that write edits back
 * into the model. After setup, MainTabs chooses between the statement view, the scanner and the
 * normal tab body. MoreTab and HomeBanners load repository data and banner images inside
 * LaunchedEffect blocks, keyed on the model values they read.
 */
package it.ncloud.b2b

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Date
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives activity recreation, such as a
     * rotation, while the activity itself is rebuilt.
     */
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        // Runs on every onCreate, including each recreation, against the same retained model, and
        // always before setContent builds the first frame.
        model.start()
        setContent {
            // A new revision restarts the whole content tree
            key(prefs.revision) {
                // A non-null forceDark overrides the system setting in either direction; null
                // follows the system theme.
                val dark = prefs.appearance.forceDark ?: isSystemInDarkTheme()
                CompositionLocalProvider(
                    LocalLayoutDirection provides layoutDirectionFor(prefs.language),
                    LocalAppLanguage provides prefs.language,
                ) {
                    B2BTheme(darkTheme = dark) {
                        AppRoot(model = model, prefs = prefs)
                    }
                }
            }
        }
    }
}

/** Top-level routing: shows the screen for the model's current stage. */
@Composable
internal fun AppRoot(model: AppModel, prefs: AppPreferences) {
    // Stages not listed here fall through to the main tabs. On the ship-to stage, an unset
    // selection falls back to the first option, so one row shows as chosen before any tap; with no
    // options it stays null.
    when (model.stage) {
        is AppModel.Stage.Loading -> LoadingScreen()
        is AppModel.Stage.Setup -> SetupScreen(
            SetupState(
                model.companyCode,
                model.loginID,
                model.password,
                model.companyName,
                model.companyRemembered,
                model.authError,
                model.isSigningIn,
                { model.companyCode = it },
                { model.loginID = it },
                { model.password = it },
                { model.changeCompany() },
            ),
            { model.signIn() },
        )
        is AppModel.Stage.Syncing -> SyncingScreen(model)
        is AppModel.Stage.SelectShipTo -> ShipToScreen(
            ShipToState(
                model.customerName,
                model.shipToOptions.map { ShipToUi(it.addrSeq, it.name, it.addressLine) },
                model.shipToAddrSeq ?: model.shipToOptions.firstOrNull()?.addrSeq,
            ),
            { model.shipToAddrSeq = it },
            { model.startWithSelectedShipTo() },
        )
        is AppModel.Stage.Failed -> FailureScreen((model.stage as AppModel.Stage.Failed).message) { model.backToSetup() }
        else -> MainTabs(model, prefs)
    }
}

@Composable
private fun MainTabs(model: AppModel, prefs: AppPreferences) {
    // The statement flag is saveable and survives recreation; the reorder state uses plain
    // remember and resets to a fresh ReorderState when the activity is recreated.
    val showStatement = rememberSaveable { mutableStateOf(false) }
    val reorder = remember { mutableStateOf(ReorderState()) }

    CompositionLocalProvider(LocalItemImageSource provides model.imageSource) {
        // While the statement view is open, the early return skips both RootTabs and ReorderHost,
        // so neither is drawn until its close lambda clears the flag.
        if (showStatement.value) {
            StatementTab(model, { showStatement.value = false })
            return@CompositionLocalProvider
        }
        RootTabs(
            RootTabsState(model.tab, model.pendingOutboxCount, model.cart.totalQty, model.showScanner),
            { picked ->
                // Tapping Catalog while already on it returns to the catalog root.
                if (picked == RootTab.CATALOG && model.tab == RootTab.CATALOG) {
                    // The reset runs before the tab assignment, so the catalog is already back at
                    // its root when the tab is set.
                    model.resetCatalogToRoot()
                }
                model.tab = picked
            },
            { model.showScanner = false },
            {
                HomeHeader(model)
            },
            { tab ->
                // The scanner covers the tab body until it is dismissed; every tab, Library
                // included, comes from MainTabsContent.
                if (model.showScanner) MainTabsScanner(model).Content()
                else MainTabsContent(model, showStatement, prefs, reorder).Content(tab)
            },
        )
        // Composed after RootTabs inside the same provider, so it draws over the tabs; it receives
        // the current reorder value and a setter that replaces it.
        ReorderHost(model, reorder.value, { reorder.value = it })
    }
}

@Composable
private fun LoadingScreen() { Surface(Modifier.fillMaxSize()) {} }

@Composable
private fun SyncingScreen(model: AppModel) {
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val progress = model.syncProgress
        // The total > 0 check keeps the fraction free of division by zero; for example, index 3 of
        // total 12 gives 0.25. Without usable progress, an indeterminate spinner is shown.
        if (progress != null && progress.total > 0) {
            LinearProgressIndicator(
                progress = { progress.index.toFloat() / progress.total },
                modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
            )
        } else {
            CircularProgressIndicator()
        }
        Spacer(Modifier.height(24.dp))
        val note = model.syncNote
        // A sync note wins over the counter; the counter shows only when there is no note but
        // progress exists, and "connecting" shows when neither exists.
        when {
            note != null -> Text(note, Modifier.testTag("sync.note"), style = MaterialTheme.typography.titleMedium)
            progress != null -> {
                // "tnum" asks for tabular figures, so digits keep equal width and the counter does
                // not shift as the numbers change.
                Text("${progress.index} / ${progress.total}", Modifier.testTag("sync.note"),
                    style = MaterialTheme.typography.titleLarge.copy(fontFeatureSettings = "tnum"))
                Spacer(Modifier.height(4.dp))
                Text(progress.domain.rawValue, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            else -> Text(L.setup.connecting, Modifier.testTag("sync.note"),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(24.dp))
        Text(L.setup.syncNote, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun FailureScreen(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(L.setup.failedTitle, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(message, Modifier.testTag("setup.failure"))
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry, modifier = Modifier.testTag("setup.backToSetup")) { Text(L.action.backToSetup) }
    }
}

/**
 * Adds nothing of its own; it forwards to shortTimeText with the same date and language.
 */
internal fun homeTimeText(at: Date, language: String?): String = shortTimeText(at, language)

@Composable
internal fun MoreTab(model: AppModel, prefs: AppPreferences) {
    var shipToOptions by remember { mutableStateOf<List<ShipToUi>>(emptyList()) }
    var termsName by remember { mutableStateOf("") }
    var shipMethodName by remember { mutableStateOf("") }
    val cacheBytes = remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()

    // Reruns whenever the repository or customer changes. A null repository ends the effect early,
    // leaving the empty defaults in place.
    LaunchedEffect(model.repo, model.customerSeq) {
        val repo = model.repo ?: return@LaunchedEffect
        val customerSeq = model.customerSeq
        // Each lookup is wrapped on its own, so a failing call yields an empty list or a null
        // profile instead of stopping the rest of the effect.
        val options = runCatching { repo.shipToOptions(customerSeq) }.getOrDefault(emptyList())
        val profile = runCatching { repo.profile(customerSeq) }.getOrNull()
        shipToOptions = options.map { ShipToUi(it.addrSeq, it.name, it.addressLine) }
        // Preselect the account's default ship-to when none is chosen yet.
        if (model.shipToAddrSeq == null) {
            // Options 5 and 7 with profile address 7 select 7. If the profile is null or matches
            // nothing, 5 is chosen; with no options, the selection stays null.
            model.shipToAddrSeq = options.firstOrNull { it.addrSeq == profile?.shipAddrSeq }?.addrSeq
                ?: options.firstOrNull()?.addrSeq
        }
        // Failed lookups pass an empty list, and the profile's code may be null; either way the
        // result is assigned as the displayed name.
        termsName = optionName(runCatching { repo.terms() }.getOrDefault(emptyList()), profile?.terms)
        shipMethodName = optionName(runCatching { repo.shipMethods() }.getOrDefault(emptyList()), profile?.sendMethod)
        // The size stays null until this line runs, and the screen shows 0 meanwhile.
        cacheBytes.value = model.imageCacheBytes()
    }
    MoreScreen(
        MoreState(
            model.customerName,
            model.loginID,
            termsName,
            shipMethodName,
            shipToOptions,
            model.shipToAddrSeq,
            cacheBytes.value ?: 0L,
        ),
        { model.shipToAddrSeq = it },
        { model.runSync() },
        {
            // Launched in the composition's scope, so the work is cancelled if MoreTab leaves
            // composition. The clearer gets the same state holder that feeds the displayed size.
            scope.launch { MoreTabCacheClearer(model, cacheBytes).clear() }
        },
        { model.signOut() },
        {
            SettingsContent(
                SettingsState(prefs.appearance, prefs.language),
                { prefs.appearance = it },
                { prefs.language = it },
            )
        },
    )
}

@Composable
internal fun HomeBanners(model: AppModel) {
    // Screens narrower than 600 dp request the mobile banner variant.
    val preferMobile = LocalConfiguration.current.screenWidthDp < 600
    var slides by remember { mutableStateOf<List<BannerSlideUi>>(emptyList()) }
    // Reruns when the banner list or the width class changes, replacing every slide at once.
    LaunchedEffect(model.banners, preferMobile) {
        slides = model.banners.mapNotNull { banner ->
            val bytes = model.bannerImage(banner, preferMobile) ?: return@mapNotNull null
            // A banner is dropped when it has no bytes or when BitmapFactory cannot decode them
            // and returns null.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@mapNotNull null
            BannerSlideUi(banner.seq, banner.title, bitmap.asImageBitmap())
        }
    }
    // If no banner yields a slide, nothing is rendered, not even an empty carousel.
    if (slides.isNotEmpty()) BannerCarousel(BannerCarouselState(slides, preferMobile))
}
