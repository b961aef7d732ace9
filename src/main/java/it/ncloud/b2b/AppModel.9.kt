package it.ncloud.b2b

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.Banner
import it.ncloud.b2b.core.BarcodeResolver
import it.ncloud.b2b.core.CatalogEntry
import it.ncloud.b2b.core.CatalogFileStore
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.ItemImageStore
import it.ncloud.b2b.core.ItemImageURLBuilder
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.StatementAPI
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(app: Application) : AndroidViewModel(app) {
    private var repo: CatalogRepository? = null
    private var scanSeq: Long = 0L
    private var store: LocalStore? = null

    /** バーコードスキャナが開いているか。 */
    var showScanner by mutableStateOf(false)

    var catalogs by mutableStateOf(listOf<CatalogEntry>()); private set

    /** スキャンしたコードを商品に解決し、数量を追加してログに記録する。 */
    fun scan(code: String): ScanOutcome {
        val trimmed = code.trim()
        val r = repo ?: return ScanOutcome.NotFound(trimmed)
        val s = store ?: return ScanOutcome.NotFound(trimmed)
        val match = runCatching { BarcodeResolver(s).resolve(trimmed) }.getOrNull()
            ?: return ScanOutcome.NotFound(trimmed)
        val item = runCatching { r.activeItem(match.itemSeq, today) }.getOrNull()
            ?: return ScanOutcome.NotFound(trimmed)
        // A non-orderable item adds no quantity, takes no scan number and leaves the log
        // unchanged.
        if (!item.isOrderable) return ScanOutcome.NotOrderable(item.itemID)
        addQty(match.quantity, item)
        // The sequence advances only on a successful add, so log entries are numbered
        // consecutively from 1.
        scanSeq += 1
        // 新しいスキャンをログの先頭に追加する
        setScanLog(listOf(ScanEntry(scanSeq, trimmed, item.itemSeq, item.itemName, match.quantity,
            match.source.rawValue)) + scanLog)
        return ScanOutcome.Added(item.itemSeq, match.quantity)
    }

    fun clearScanLog() {
        setScanLog(emptyList())
    }

    private val catalogStore by lazy { CatalogFileStore(getApplication<Application>().filesDir) }
    /**
     * Without a repo the current list is kept; a failed fetch replaces it with an empty list.
     */
    fun loadCatalogs() {
        val r = repo ?: return
        viewModelScope.launch {
            catalogs = withContext(Dispatchers.IO) { runCatching { r.catalogs(today) }.getOrDefault(emptyList()) }
        }
    }

    /** 端末に取得済みなら File、未取得なら null。 */
    suspend fun cachedCatalog(entry: CatalogEntry): File? = catalogStore.cached(entry)

    /** サーバーから取得した File を返す。失敗時は null。 */
    suspend fun openCatalog(entry: CatalogEntry): File? {
        // Without a resolvable base URL nothing is fetched and null is returned.
        val base = imageURLs?.base ?: return null
        return runCatching { catalogStore.fetch(entry, base) }.getOrNull()
    }

    suspend fun removeCatalog(entry: CatalogEntry) { catalogStore.remove(entry) }

    /** 取引明細書 PDF を取得して File で返す。接続先が無ければ null。 */
    suspend fun statementPDF(): File? {
        val base = imageURLs?.base ?: return null
        val api = StatementAPI(base, customerSeq, companyCode, getApplication<Application>().filesDir)
        val lang = prefs.language
        // On failure the error message is kept in statementFailure for the UI, and null is
        // returned.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { api.download(lang) }
                .onFailure { statementFailure = it.message }
                .getOrNull()
        }
    }

    var statementFailure: String? by mutableStateOf(null); private set
    var statementStaleSavedAtText: String? by mutableStateOf(null); private set

    /** 同期済みデータと登録情報を消去して登録画面へ戻す。 */
    fun signOut() {
        // Each cleanup step is wrapped separately so one failure does not skip the remaining
        // steps.
        runCatching { store?.clearSyncedData() }
        runCatching { store?.clearRegistration() }
        session = null; stage = Stage.Setup; loginID = ""; password = ""; tab = RootTab.HOME
        // スキャン履歴・テナント画面状態を残さない
        scanLog = emptyList()
        companyName = ""; customerSeq = 0; companySeq = 1
        clearTenantScreenState()
        // 課金状態を次のログインへ持ち越さない
        runCatching { PaymentGate.reset(getApplication<Application>()) }
        val filesDir = getApplication<Application>().filesDir
        runCatching { StatementAPI.clearCache(filesDir) }
        // カタログファイル（Catalogs）を消去
        runCatching { java.io.File(filesDir, "Catalogs").deleteRecursively() }
        // 商品写真キャッシュ（cacheDir/ItemImages）も消去
        runCatching { java.io.File(getApplication<Application>().cacheDir, "ItemImages").deleteRecursively() }
    }
    fun backToSetup() { stage = Stage.Setup }

    // ---- バナー画像・商品画像の取得 ----

    val imageSource by lazy { ItemImageSource(this) }
    private val imageStore by lazy { ItemImageStore(getApplication<Application>().cacheDir) }

    /**
     * This is rebuilt on every read, so it follows the current store and companySeq.
     */
    private val imageURLs: ItemImageURLBuilder?
        get() = store?.let { ItemImageURLBuilder.resolve(it, companySeq) }

    internal suspend fun bannerImage(banner: Banner, preferMobile: Boolean): ByteArray? {
        // The base may be null here; imageUri alone decides whether a URI can still be built.
        val uri = banner.imageUri(imageURLs?.base, preferMobile) ?: return null
        return runCatching { imageStore.data(uri) }.getOrNull()
    }

    /** full なら原寸、そうでなければサムネイル。cachedOnly ならキャッシュのみを見る。 */
    internal suspend fun imageData(itemSeq: Int, full: Boolean, cachedOnly: Boolean): ByteArray? {
        val urls = imageURLs ?: return null
        val uri = if (full) urls.full(itemSeq) else urls.thumbnail(itemSeq)
        return runCatching {
            if (cachedOnly) imageStore.cachedData(uri) else imageStore.data(uri)
        }.getOrNull()
    }

    suspend fun imageCacheBytes(): Long = imageStore.bytes()

    suspend fun clearImageCache() { imageStore.clear() }

    companion object
}
