/*
 * A single Android view model that holds the whole app's screen state as Compose state and drives
 * its flows: opening the local database, company lookup and sign-in, catalog sync, browsing and
 * search, cart pricing, order submission, order history merged with the server's orders and
 * invoices, invoice payments, barcode scans and image caching. start() opens the LocalStore and
 * builds the CatalogRepository. Nearly every other method returns early while store or repo is
 * still null, so start() has to run first. Sign-in resolves the company, authenticates and then
 * calls runSync. runSync fills the store and loadCatalog copies its contents into state. Blocking
 * work runs on Dispatchers.IO and the results are written back through viewModelScope coroutines.
 */
package it.ncloud.b2b

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.AuthError
import it.ncloud.b2b.core.B2BActivateAuth
import it.ncloud.b2b.core.Banner
import it.ncloud.b2b.core.BarcodeResolver
import it.ncloud.b2b.core.CartLine
import it.ncloud.b2b.core.CatalogEntry
import it.ncloud.b2b.core.CatalogFileStore
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CategoryContents
import it.ncloud.b2b.core.CheckImageAPI
import it.ncloud.b2b.core.CompanyDirectory
import it.ncloud.b2b.core.CustomerContext
import it.ncloud.b2b.core.CustomerLoginAuth
import it.ncloud.b2b.core.EventPromotions
import it.ncloud.b2b.core.FallbackAuth
import it.ncloud.b2b.core.InvoiceOrdering
import it.ncloud.b2b.core.InvoicePayability
import it.ncloud.b2b.core.InvoicePaymentAPI
import it.ncloud.b2b.core.ItemCategory
import it.ncloud.b2b.core.ItemImageStore
import it.ncloud.b2b.core.ItemImageURLBuilder
import it.ncloud.b2b.core.ItemRow
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderDetailLine
import it.ncloud.b2b.core.OrderHistoryAPI
import it.ncloud.b2b.core.OrderPadSyncAPI
import it.ncloud.b2b.core.OrderStatus
import it.ncloud.b2b.core.OrderSummary
import it.ncloud.b2b.core.PaymentExit
import it.ncloud.b2b.core.PaymentsAPI
import it.ncloud.b2b.core.PaymentMethodsAPI
import it.ncloud.b2b.core.PilotAuth
import it.ncloud.b2b.core.PriceCodeRow
import it.ncloud.b2b.core.PricingEngine
import it.ncloud.b2b.core.PricingInput
import it.ncloud.b2b.core.Session
import it.ncloud.b2b.core.StatementAPI
import it.ncloud.b2b.core.StyleGroup
import it.ncloud.b2b.core.SyncDomain
import it.ncloud.b2b.core.SyncEngine
import it.ncloud.b2b.core.TierPriceRow
import it.ncloud.b2b.core.catalogs
import it.ncloud.b2b.core.orderLines as storeOrderLines
import it.ncloud.b2b.core.orders
import it.ncloud.b2b.core.pendingOutboxCount
import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Several members pass this model to top-level functions of the same package (openLocalStore,
 * signInResult, runSyncReport, submitOrder, loadOrderHistoryRecords and others), which read and
 * write its state.
 */
class AppModel(app: Application) : AndroidViewModel(app) {

    /// 현재 연결 서버의 directory API 주소.
    /// Read at start from the app's preferences (key "DirectoryURL"); the default below otherwise.
    var directoryURL: URI = URI(getApplication<Application>().getSharedPreferences("b2b.prefs", Context.MODE_PRIVATE)
        .getString("DirectoryURL", null) ?: "https://api.directory.example/api/")
        /**
         * Only code in this module can replace it. resolveCompany builds each CompanyDirectory
         * lookup from the current value, so a change takes effect on the next sign-in.
         */
        internal set

    companion object {
        const val COMPANY_SEQ_IN_TENANT_DB = 1
        /**
         * Passed as the second argument of SyncEngine.Configuration by both the full sync in
         * runSync and the pricing-only refresh, alongside their different timeouts.
         */
        private const val PAGE_SIZE = 2000
    }

    /**
     * Starts as Loading until start() chooses Setup, Ready or Failed. signIn and runSync move it
     * to Syncing, and runSync ends in Failed, SelectShipTo or Ready.
     */
    var stage by mutableStateOf<Stage>(Stage.Loading)
        private set

    private var tabState by mutableStateOf(RootTab.HOME)
    var tab: RootTab
        get() = tabState
        set(value) {
            // 카탈로그 탭을 "새로 들어오는 순간" 카테고리 탐색 상태를 초기화한다.
            // 카탈로그 탭 안에서 일어나는 이동(경로 변경)은 이 초기화를 거치지 않는다.
            if (value == RootTab.CATALOG && tabState != RootTab.CATALOG) {
                resetCatalogToRoot()
            }
            // Assigned only after the check, so the comparison sees the previous tab. Setting
            // CATALOG while already on CATALOG therefore leaves the category path and search
            // untouched.
            tabState = value
        }

    // ─── 로그인 섹션 입력값 ───
    var companyCode by mutableStateOf("")
    /**
     * Free-form text that is parsed again on each use by normalizedBaseURL. It is overwritten by a
     * saved registration, by the company resolved at sign-in and by a session's apiBaseURL.
     */
    var baseURLText by mutableStateOf("http://orderpad.example/api/")
    // companySeq 기본값 1.
    var companySeq by mutableStateOf(1)

    // bootstrap 서버 주소.
    val bootstrapURL: URI = URI("https://api.directory.example/api/")

    // 처음 쓸 때 한 번만 만든다.
    private val prefs: AppPreferences by lazy { AppPreferences(getApplication<Application>()) }

    // 이 기기의 고유 ID. 처음 만들 때 저장해 두고 계속 유지.
    private val deviceID: String by lazy {
        // Kept in its own preferences file, apart from the app's other preferences, so that
        // clearing tenant data does not touch it.
        val sp = getApplication<Application>().getSharedPreferences("b2b.device", Context.MODE_PRIVATE)
        // Created on first use and saved with apply(). The same ID then goes into payment
        // idempotency keys, bootstrap activation and every saved registration.
        sp.getString("deviceID", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("deviceID", it).apply()
        }
    }

    // ─── 서버 ↔ 로컬 동기화 ───
    var session: Session? by mutableStateOf(null)
        /**
         * Set by signIn from the auth result. It is cleared again when no customer matches the
         * login, and on signOut.
         */
        private set

    /**
     * Filled by loadCatalog, which passes a default CustomerContext() when the lookup fails.
     * promotions falls back to grade 1 only while this is still null.
     */
    internal var customerContext: CustomerContext? = null

    internal var customerProfile: CatalogRepository.CustomerProfile? = null

    var customers by mutableStateOf(emptyList<CatalogRepository.CustomerSummary>())
        internal set
    /**
     * Replaced by the saved registration, the sign-in session or the login-based customer lookup.
     * signOut sets it to 0, and startCardPayment refuses to start while it is 0 or less.
     */
    var customerSeq by mutableStateOf(3)
        private set
    var loginID by mutableStateOf("")
    var password by mutableStateOf("")
    var authError by mutableStateOf<String?>(null)
    var isSigningIn by mutableStateOf(false)
        private set

    /**
     * Falls back to a numbered label when the customer list has no matching seq, for example right
     * after clearTenantScreenState empties the list.
     */
    val customerName: String
        get() = customers.firstOrNull { it.seq == customerSeq }?.customerName ?: "거래처 $customerSeq"

    // ─── 동기화 진행 등 ───
    var syncNote by mutableStateOf<String?>(null)
        private set

    /**
     * Cleared when sign-in starts and again once runSync has its report, so a non-null value means
     * a sync is reporting progress.
     */
    var syncProgress: SyncEngine.Progress? by mutableStateOf(null)
    var pricingRefresh: Pair<Int, Int>? by mutableStateOf(null)
        /**
         * Holds a (done, total) pair. refreshPricingData sets it to 0 and the domain count before
         * pulling, and back to null when it finishes or fails.
         */
        internal set
    var imagePrefetch: Pair<Int, Int>? by mutableStateOf(null)
        /**
         * Holds (done, total) while prefetchThumbnails runs, updated from the image store's
         * progress callback, and is null otherwise.
         */
        private set
    var shipToOptions: List<CatalogRepository.ShipTo> by mutableStateOf(emptyList())
        internal set
    var newArrivals: List<CatalogItem> by mutableStateOf(emptyList())
        internal set
    internal var priceCodes: List<PriceCodeRow> = emptyList()
    /**
     * Cached by loadCatalog. recalculate reads the repository again whenever either list is empty,
     * so an empty cache costs a query per recalculation.
     */
    internal var tierPrices: List<TierPriceRow> = emptyList()
    /// 이벤트 가격 산출에 쓰일 품목 — EventPromotions.current 의 입력.
    internal var promotionItems: List<CatalogItem> = emptyList()

    /// 현재 프로모션 중 해당 품목이 들어 있는 첫 프로모션과 그 품목. 없으면 null.
    internal fun promotion(itemSeq: Int): Pair<EventPromotions.Promotion, EventPromotions.Item>? {
        // Walks the promotions property, which recomputes all current promotions on every call.
        // The first promotion in EventPromotions.current's order that contains the item wins.
        for (p in promotions) {
            val hit = p.items.firstOrNull { it.item.itemSeq == itemSeq } ?: continue
            return p to hit
        }
        return null
    }

    /// 현재 장바구니 수량 기준 적용 가능한 프로모션 목록.
    internal val promotions: List<EventPromotions.Promotion>
        get() {
            if (promotionItems.isEmpty()) return emptyList()
            // Cart quantities are summed per itemSeq. Two cart entries for item 7 with quantities
            // 3 and 2 give amounts[7] = 5.
            val amounts = mutableMapOf<Int, BigDecimal>()
            for (e in cart.entries) {
                val k = e.item.itemSeq
                amounts[k] = (amounts[k] ?: BigDecimal.ZERO).add(BigDecimal(e.qty))
            }
            // Recomputed on every read with getToday(), so the result follows both the cart and
            // the date. Nothing is cached between reads.
            return EventPromotions.current(
                promotionItems,
                tierPrices,
                amounts,
                customerContext?.grade ?: 1,
                getToday(),
            )
        }
    /**
     * Created on first access and bound to this model, so image reads go through imageData and
     * bannerImage below.
     */
    val imageSource: ItemImageSource by lazy { ModelItemImageSource(this) }
    var syncReport: SyncEngine.Report? by mutableStateOf(null)
        private set
    var lastSyncedAt: Date? by mutableStateOf(null)
        private set
    var styleGroups by mutableStateOf(emptyList<StyleGroup>())
        internal set

    // ─── 가격 동기화 / 배너 ───
    var pricingStale by mutableStateOf(false)
        private set
    var banners: List<Banner> by mutableStateOf(emptyList())
        internal set

    /**
     * Starts from the unknown-options default. It is replaced only after loadPaymentOptions
     * reaches the company API with a valid base URL.
     */
    var paymentOptions by mutableStateOf(PaymentMethodsAPI.Options.unknown.supported)
        internal set

    var store: LocalStore? = null
        /**
         * Assigned once, in start() after the database opens. Because start() returns when it is
         * non-null, it also marks that start-up has already begun its work.
         */
        private set

    var useBootstrap: Boolean = false
        /**
         * When true, signIn wraps its auth chain so that B2BActivateAuth against bootstrapURL is
         * tried before customer login and pilot auth.
         */
        private set

    var repo: CatalogRepository? = null
        private set

    /**
     * Increases by one for each successful scan and gives ScanEntry its id. clearScanLog and
     * signOut do not reset it, so ids keep growing for the life of the model.
     */
    private var scanSeq: Long = 0L

    /**
     * Status passed to the Company that savedCompany builds from locally saved data.
     */
    private val COMPANY_ACTIVE = 2


    // ─── 장바구니/주문 상태 ───
    val cart = Cart()
    /** Selected ship-to address sequence; null when none is selected. */
    var shipToAddrSeq: Int? by mutableStateOf(null)

    // ─── 주문 이력 ───
    // 기본값은 올해(yyyy).
    private var historyPeriodState by mutableStateOf(getToday().take(4))
    // ─── 바코드/QR 스캔 ───
    /** バーコードスキャナが開いているか。 */
    var showScanner by mutableStateOf(false)

    // ─── 카탈로그 DB 캐시 ───
    var catalogs by mutableStateOf(listOf<CatalogEntry>())
        internal set
    var statementFailure by mutableStateOf<String?>(null)
    var statementStaleSavedAtText by mutableStateOf<String?>(null)
    /**
     * Lives under filesDir/Catalogs, the same folder that clearTenantData and signOut delete.
     */
    private val catalogStore: CatalogFileStore by lazy {
        CatalogFileStore(File(getApplication<Application>().filesDir, "Catalogs"))
    }
    /**
     * Lives under cacheDir/ItemImages, the same folder that clearTenantData and signOut delete.
     * clearImageCache empties it through the store.
     */
    private val imageStore: ItemImageStore by lazy {
        ItemImageStore(File(getApplication<Application>().cacheDir, "ItemImages"))
    }

    // ─── 헬퍼 ───
    /// 오늘 날짜(yyyyMMdd).
    fun getToday(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    /**
     * Without this JVM name, the getter of today would get the same JVM signature as the
     * getToday() function and the two would clash. Each read formats the clock again.
     */
    @get:JvmName("today")
    val today: String get() = getToday()

    // -- State --

    sealed class Stage {
        data object Setup : Stage()
        data object Syncing : Stage()
        data object Loading : Stage()
        data object Ready : Stage()
        data object SelectShipTo : Stage()
        data class Failed(val message: String) : Stage()
    }

    /**
     * Passed unchanged to the order sender. Every field defaults to empty or null, so
     * submitOrder() with no argument sends no delivery, terms, shipping, PO or memo choices.
     */
    data class OrderOptions(
        val deliveryAddrSeq: Int? = null,
        val terms: Int? = null,
        val shipMethod: Int? = null,
        val poNumber: String = "",
        val memo: String = ""
    )

    /** One logged scan. */
    data class ScanEntry(
        val id: Long,
        val code: String,
        val itemSeq: Int,
        val itemName: String,
        val addedQty: Int,
        val source: String
    )

    /** Outcome of a scan. */
    sealed class ScanOutcome {
        data class Added(val itemSeq: Int, val qty: Int) : ScanOutcome()
        data class NotFound(val code: String) : ScanOutcome()
        data class NotOrderable(val itemID: String) : ScanOutcome()
    }

    // -------------------------------------------------------------- state

    var companyName: String by mutableStateOf("")
        private set
    /**
     * True once a company has been pre-filled from preferences or resolved at sign-in.
     * changeCompany resets it.
     */
    var companyRemembered: Boolean by mutableStateOf(false)
        private set

    // Directory API key sent with payment requests.
    val directoryAPIKey: String get() = "YOUR_DIRECTORY_API_KEY"

    internal val dbPath: String
        get() = getApplication<Application>().getDatabasePath("b2b.sqlite").absolutePath

    /// The base URL text, trimmed and ending in "/"; `null` unless it parses as an absolute URI.
    private val normalizedBaseURL: URI?
        get() = runCatching {
            val trimmed = baseURLText.trim()
            val withSlash = if (!trimmed.endsWith("/")) "$trimmed/" else trimmed
            URI(withSlash).takeIf { it.isAbsolute }
        }.getOrNull()

    fun start() {
        // Returns once the store has been opened, so a second call does nothing.
        if (store != null) return // idempotent
        viewModelScope.launch {
            try {
                // Opening the database may create or migrate files, so it runs off the main
                // thread.
                val opened = withContext(Dispatchers.IO) {
                    openLocalStore(this@AppModel)
                }
                store = opened
                repo = CatalogRepository(opened)

                // Pre-fill the last-known company when none is entered.
                if (companyCode.isBlank()) {
                    // Previously used company preferences fill the form only when the user has not
                    // typed a code. A saved registration below overrides them.
                    prefs.lastCompanyCode?.let { code ->
                        companyCode = code
                        companyName = prefs.lastCompanyName ?: ""
                        companyRemembered = true
                    }
                }

                // A read failure counts as no registration, and a failing emptiness check counts
                // as no catalog. Either one ends in Setup.
                val registration = runCatching { opened.registration() }.getOrNull()
                val hasCatalog = runCatching { repo?.isEmpty() == false }.getOrDefault(false)

                // No saved registration but local catalog data exist: wipe the tenant data.
                if (registration == null && hasCatalog) clearTenantData()

                // Restores the last signed-in tenant into the form fields and the request
                // parameters (companySeq, customerSeq, base URL).
                registration?.let {
                    companyCode = it.companyCode
                    companyName = it.companyName
                    companySeq = it.companySeq
                    customerSeq = it.customerSeq
                    baseURLText = it.apiBaseURL
                    loginID = it.loginID
                }

                if (registration != null && hasCatalog) {
                    // Awaited before stage becomes Ready, so the first Ready frame already has the
                    // catalog lists.
                    loadCatalog()
                    stage = Stage.Ready
                    // Both start-up loads run in viewModelScope and end with the view model.
                    launch { startCatalogFollowUp() }
                    launch { loadOrdersAtStart() }
                } else {
                    stage = Stage.Setup
                }
            } catch (e: Exception) {
                // Any failure while opening or reading is shown as Failed, and the user cannot
                // reach Setup from here.
                stage = Stage.Failed("로컬 DB 준비 실패: ${e.message ?: e}")
            }
        }
    }

    fun clearPaymentError() { paymentError = null }

    var paymentError: String? by mutableStateOf(null)
        private set

    /// Ask the backend to start a payment for `invoiceSeq` using the chosen method and return the
    /// handoff the payment screen loads. `null` (with `paymentError` set) on failure.
    suspend fun startCardPayment(
        invoiceSeq: Int,
        method: PaymentMethodChoice,
    ): InvoicePaymentAPI.Ready? {
        // Checked before anything is sent. A blank or relative base URL is reported with the text
        // as typed.
        val baseURL = normalizedBaseURL
        if (baseURL == null) {
            paymentError = L.setup.badUrl(baseURLText)
            return null
        }
        // Both sequence numbers must be positive. signOut sets customerSeq to 0, which makes a
        // payment attempt after sign-out stop here.
        if (customerSeq <= 0 || companySeq <= 0) {
            paymentError = L.payment.failedToStart
            return null
        }
        paymentError = null
        val api = InvoicePaymentAPI(baseURL, directoryAPIKey)
        // Derived from the device ID and the invoice, so retrying the same invoice from the same
        // device sends the same key.
        val idemKey = InvoicePaymentAPI.idempotencyKey(deviceID, invoiceSeq)
        // Only ACH maps to "ach"; every other PaymentMethodChoice is sent as "card".
        val wire = if (method == PaymentMethodChoice.ACH) "ach" else "card"
        return when (
            val outcome = api.start(
                companySeq = companySeq,
                customerSeq = customerSeq,
                invoiceSeq = invoiceSeq,
                method = wire,
                idempotencyKey = idemKey,
            )
        ) {
            is InvoicePaymentAPI.Outcome.Success -> outcome.ready
            is InvoicePaymentAPI.Outcome.Failed -> {
                // The server answered "nothing due": remember the invoice as settled on this device.
                if (outcome.why is InvoicePaymentAPI.Failure.NothingDue) {
                    // Recorded in PaymentGate, which buildHistory reads back later to mark the
                    // invoice settled.
                    PaymentGate.rememberSettled(getApplication<Application>(), companyCode, customerSeq, invoiceSeq)
                    markSettledInHistory(invoiceSeq)
                }
                paymentError = paymentErrorText(outcome.why)
                null
            }
        }
    }

    /// Mark the history row of `invoiceSeq` as SETTLED.
    private fun markSettledInHistory(invoiceSeq: Int) {
        // Rows without an invoice (seq 0 or less) are never changed. Only the in-memory list is
        // rewritten.
        if (invoiceSeq <= 0) return
        orderHistory = orderHistory.map { ui ->
            if (ui.invoiceSeq == invoiceSeq) ui.copy(payability = InvoicePayability.SETTLED) else ui
        }
    }

    /**
     * Only NothingDue and InvoiceNotFound get their own messages. Every other failure shows the
     * generic start failure.
     */
    private fun paymentErrorText(why: InvoicePaymentAPI.Failure): String = when (why) {
        is InvoicePaymentAPI.Failure.NothingDue -> L.payment.alreadyPaid
        is InvoicePaymentAPI.Failure.InvoiceNotFound -> L.payment.checkInvoiceMissing
        else -> L.payment.failedToStart
    }

    /// The payment screen finished for this invoice. On success the invoice is marked settled,
    /// the order history reloaded, and PaymentExit decides from the invoices still due whether
    /// to return to Home.
    var paymentFlowCloseToken by mutableStateOf(0)
        /**
         * Increased each time a payment settles in finishCardPayment, as a signal the payment
         * screens can observe to close.
         */
        private set
    /**
     * Invoices paid in this process. buildHistory adds them to the settled set, so a history
     * reload keeps them SETTLED even when no other source reports the payment yet.
     * clearTenantScreenState empties it.
     */
    private val settledThisRun = mutableSetOf<Int>()

    fun finishCardPayment(succeeded: Boolean, invoiceSeq: Int = 0, settlesImmediately: Boolean = true) {
        // Failed or cancelled payments change nothing here. The caller reports errors through
        // reportPaymentFailure.
        if (!succeeded) return
        paymentError = null
        // When the payment does not settle at once, or no invoice is known, only the error is
        // cleared. History, tab and close token stay as they are.
        if (settlesImmediately && invoiceSeq > 0) {
            settledThisRun.add(invoiceSeq)
            markSettledInHistory(invoiceSeq)
            loadOrderHistory()
            // loadOrderHistory only launches a reload, so this count reads the list as just
            // changed by markSettledInHistory. With three due invoices, paying one leaves 2 for
            // PaymentExit.decide.
            val dueElsewhere = orderHistory.count { ui ->
                ui.isInvoiced && ui.invoiceSeq > 0 && InvoiceOrdering.isDue(ui.payability)
            }
            if (PaymentExit.decide(dueElsewhere) == PaymentExit.HOME) tab = RootTab.HOME
            paymentFlowCloseToken += 1
        }
    }

    fun finishOrderFlow() {
        tab = RootTab.HOME
        // Increased so the order screens see a new value each time an order flow completes.
        orderPlacedToken += 1
    }

    /// Bumped each time the order flow finishes: a token that changes, the screen reacts.
    var orderPlacedToken by mutableStateOf(0)
        private set

    /// Show the generic localized payment-start failure.
    fun reportPaymentFailure() {
        paymentError = L.payment.failedToStart
    }



    private suspend fun resolveCompany(): CompanyDirectory.Company? {
        // Returns the company, or null with authError set. Unreachable, Blocked, Redirected and
        // Malformed fall back to a saved company with the same code first. The other failures
        // report right away.
        syncNote = L.setup.checkingCompany
        return try {
            CompanyDirectory(directoryURL, directoryAPIKey)
                .lookup(companyCode)
        } catch (e: CompanyDirectory.LookupError.EmptyCode) {
            authError = L.setup.companyCodeRequired
            null
        } catch (e: CompanyDirectory.LookupError.UnknownCode) {
            authError = L.error.invalidCredentials
            null
        } catch (e: CompanyDirectory.LookupError.NotApproved) {
            authError = L.setup.companyNotApproved(
                e.label.ifEmpty { e.status.toString() })
            null
        } catch (e: CompanyDirectory.LookupError.Unreachable) {
            savedCompany() ?: run {
                authError = L.setup
                    .companyLookupFailed(e.reason)
                null
            }
        } catch (e: CompanyDirectory.LookupError.Blocked) {
            savedCompany() ?: run {
                authError = L.error.networkBlocked
                null
            }
        } catch (e: CompanyDirectory.LookupError.Redirected) {
            savedCompany() ?: run {
                authError = L.setup
                    .companyLookupFailed(e.target.ifEmpty { "redirected" })
                null
            }
        } catch (e: CompanyDirectory.LookupError.Unauthorized) {
            authError = L.setup
                .companyLookupFailed(e.reason)
            null
        } catch (e: CompanyDirectory.LookupError.NotConfigured) {
            // No fallback to a saved company here: the reason is shown as is.
            authError = L.setup
                .companyLookupFailed(e.reason)
            null
        } catch (e: CompanyDirectory.LookupError.Malformed) {
            // Falls back to a saved company before reporting the reason.
            savedCompany() ?: run {
                authError = L.setup
                    .companyLookupFailed(e.reason)
                null
            }
        } catch (e: Exception) {
            authError = L.setup
                .companyLookupFailed(e.message ?: "")
            null
        }
    }

    /** Only honored when the saved code matches the entered one, ignoring case. */
    private fun savedCompany(): CompanyDirectory.Company? {
        val code = companyCode.trim()
        // The local store's registration takes precedence over the saved preferences.
        val registration = runCatching { store?.registration() }.getOrNull()
        // Code, name and URL are each taken from the registration first and from preferences
        // second. A missing code or URL ends the fallback.
        val savedCode = registration?.companyCode ?: prefs.lastCompanyCode ?: return null
        val savedName = registration?.companyName ?: prefs.lastCompanyName ?: ""
        val savedURL = registration?.apiBaseURL ?: prefs.lastCompanyAPIURL ?: return null
        // The entered code is trimmed and compared ignoring case, so " ab12 " matches a saved
        // "AB12".
        if (!savedCode.equals(code, ignoreCase = true)) return null
        val savedBase = runCatching { URI(savedURL) }.getOrNull()
        // A saved URL that is not absolute is not used, which matches what normalizedBaseURL
        // accepts later.
        if (savedBase == null || !savedBase.isAbsolute) return null
        // Tells the user that a saved address is in use instead of a directory answer.
        syncNote = L.setup.companySavedAddress
        // The returned company has empty strings for the fields not saved locally and always
        // carries COMPANY_ACTIVE as its status.
        return CompanyDirectory.Company(
            savedCode, savedName,
            savedBase, "", COMPANY_ACTIVE,
            "")
    }

    /**
     * Forgets the saved company selection without wiping any local data.
     */
    fun changeCompany() {
        // Only preferences and form fields are reset. A registration still in the local store can
        // still satisfy savedCompany for the same code.
        prefs.forgetCompany()
        companyCode = ""
        companyName = ""
        companyRemembered = false
        authError = null
    }

    /**
     * Drops every per-tenant store, file cache and screen state, ignoring
     * failures of the individual steps.
     */
    private fun clearTenantData() {
        // Each step is wrapped on its own, so a failure in one (a locked file, for example) does
        // not stop the remaining deletions or the screen reset.
        runCatching { store?.clearSyncedData() }
        runCatching { store?.clearRegistration() }
        val filesDir = getApplication<Application>().filesDir
        runCatching { StatementAPI.clearCache(filesDir) }
        runCatching { File(filesDir, "Catalogs").deleteRecursively() }
        runCatching { File(getApplication<Application>().cacheDir, "ItemImages").deleteRecursively() }
        runCatching { PaymentGate.reset(getApplication<Application>()) }
        clearTenantScreenState()
    }

    /**
     * Also drops cart contents and pricing, so prices and quantities from one tenant are never
     * carried into another.
     */
    private fun clearTenantScreenState() {
        // Resets every tenant-scoped list, selection and status shown on screen.
        settledThisRun.clear()
        orderHistory = emptyList()
        styleGroups = emptyList()
        customers = emptyList()
        catalogs = emptyList()
        banners = emptyList()
        shipToOptions = emptyList()
        shipToAddrSeq = null
        priceCodes = emptyList()
        tierPrices = emptyList()
        promotionItems = emptyList()
        newArrivals = emptyList()
        customerContext = null
        customerProfile = null
        cart.removeAll()
        cart.pricing = null
        lastSubmit = null
        syncReport = null
        pricingRefresh = null
        imagePrefetch = null
        statementFailure = null
        statementStaleSavedAtText = null
    }


    /** Loads the payment options from the company API in the background. */
    fun loadPaymentOptions() {
        // Does nothing while the base URL is invalid. Otherwise the suspend overload of the same
        // name runs in viewModelScope.
        val base = normalizedBaseURL ?: return
        viewModelScope.launch {
            loadPaymentOptions(base)
        }
    }

    /** Uploads the front and back check images for an invoice. True when both
     *  uploads succeeded. */
    suspend fun sendCheckImages(
        front: ByteArray,
        back: ByteArray,
        invoiceSeq: Int,
    ): Boolean {
        // Returns false with paymentError set for a bad URL or a missing invoice, before any
        // upload is tried.
        val base = normalizedBaseURL
        if (base == null) {
            paymentError = L.setup.badUrl(baseURLText)
            return false
        }
        if (invoiceSeq <= 0) {
            paymentError = L.payment.checkFailed // no invoice to attach the images to
            return false
        }
        paymentError = null
        val api = CheckImageAPI(base, directoryAPIKey, companySeq)
        try {
            // The front is sent first. If it fails, the back is never sent.
            api.upload(front, invoiceSeq, CheckImageAPI.Side.FRONT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            paymentError = checkErrorText(e)
            return false
        }
        try {
            api.upload(back, invoiceSeq, CheckImageAPI.Side.BACK)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // By this point the front image has already been uploaded, so this message is kept
            // apart from the front-side errors.
            paymentError = L.payment.checkBackFailed
            return false
        }
        return true
    }

    /**
     * Maps the three AuthError kinds to fixed messages. Any other exception shows its own message,
     * or the generic failure title when it has none.
     */
    private fun authMessage(e: Exception): String = when (e) {
        is AuthError.Blocked -> L.error.networkBlocked
        is AuthError.InvalidCredentials -> L.error.invalidCredentials
        is AuthError.Transport -> L.error.networkOffline
        else -> e.message ?: L.setup.failedTitle
    }

    /** Maps a check upload failure to its message. */
    private fun checkErrorText(e: Exception): String = when (e) {
        is CheckImageAPI.UploadError.InvoiceNotFound -> L.payment.checkInvoiceMissing
        is CheckImageAPI.UploadError.BadFile -> L.payment.checkBadFile
        is CheckImageAPI.UploadError.Unreachable -> L.payment.checkUnsure
        else -> L.payment.checkFailed
    }

    /**
     * Resolves the company, authenticates the customer (finding the customer
     * by login when the session is not authenticated) and then starts the sync.
     */
    fun signIn() {
        val store = this.store
        if (store == null) {
            authError = L.setup.storeMissing
            return
        }

        // Returns without setting an error when any of the three fields is blank, so the form
        // should block that case itself.
        if (companyCode.isBlank() || loginID.isBlank() || password.isBlank()) return

        isSigningIn = true
        authError = null
        stage = Stage.Syncing
        syncProgress = null
        syncNote = L.setup.checkingAccount
        viewModelScope.launch {
            val resolved = resolveCompany()
            if (resolved == null) {
                // The typed code does not identify a company.
                isSigningIn = false
                stage = Stage.Setup
                return@launch
            }
            val registration = runCatching { store.registration() }.getOrNull()
            // With no registration, the nullable code is null, and null.equals(...) with
            // ignoreCase is false for any resolved code. A first sign-in, or a different company,
            // therefore clears all tenant data.
            if (!registration?.companyCode.equals(resolved.code, ignoreCase = true)) {
                clearTenantData()
            }

            // The directory's address replaces whatever was typed, so normalizedBaseURL below and
            // every later request use the resolved server.
            baseURLText = resolved.apiBaseURL.toString()
            companyName = resolved.name

            // Remember the company for the next launch.
            prefs.lastCompanyCode = resolved.code
            prefs.lastCompanyName = resolved.name
            prefs.lastCompanyAPIURL = resolved.apiBaseURL.toString()
            companyRemembered = true

            // Can still be null when the directory returned an address that is not absolute.
            val base = normalizedBaseURL
            if (base == null) {
                authError = L.setup.badUrl(baseURLText)
                isSigningIn = false
                stage = Stage.Setup
                return@launch
            }
            try {
                // Customer login first; pilot auth, named from the local customer
                // list, as the fallback.
                val names = repo?.customers() ?: emptyList()
                var service = FallbackAuth(
                    CustomerLoginAuth(base, companySeq),
                    PilotAuth(companySeq, customerSeq) { seq ->
                        names.firstOrNull { c -> c.seq == seq }?.customerName ?: "거래처 $seq"
                    },
                )
                if (useBootstrap) {
                    // Wrapped outermost, so bootstrap activation with the upper-cased code and the
                    // device ID is tried before the rest of the chain.
                    service = FallbackAuth(
                        B2BActivateAuth(bootstrapURL, companyCode.trim().uppercase(Locale.ROOT), deviceID),
                        service,
                    )
                }
                val sessionResult = withContext(Dispatchers.IO) {
                    signInResult(service, this@AppModel)
                }
                // The session decides the company and customer used from now on. An apiBaseURL
                // from the session replaces the resolved one.
                session = sessionResult
                companySeq = sessionResult.companySeq
                customerSeq = sessionResult.customerSeq
                sessionResult.apiBaseURL?.let { baseURLText = it }

                // An unauthenticated session is accepted only when a customer matching loginID can
                // be found in the store. Otherwise sign-in stops in Setup with the session
                // cleared.
                if (!sessionResult.isAuthenticated) {
                    syncNote = L.setup.checkingCustomer
                    val discovered = findCustomerByLogin()
                    if (discovered != null) {
                        customerSeq = discovered
                    } else {
                        authError = L.setup.customerNotFound(loginID)
                        stage = Stage.Setup
                        syncNote = null
                        session = null
                        return@launch
                    }
                }
                syncNote = null
                runSync()
            } catch (e: Exception) {
                authError = authMessage(e)
                stage = Stage.Setup
            } finally {
                isSigningIn = false
                // Cleared on every path that reaches the try. The early returns above (unknown
                // company, bad URL) keep the typed password.
                password = ""
            }
        }
    }


    private suspend fun findCustomerByLogin(): Int? {
        val store = store ?: return null
        val baseURL = normalizedBaseURL ?: return null
        return withContext(Dispatchers.IO) {
            // Runs the lookup against the current base URL and store on the IO dispatcher. It
            // returns null when either is missing.
            it.ncloud.b2b.findCustomerByLogin(baseURL, this@AppModel, store)
        }
    }

    /** Syncs the catalog, saves the registration and moves on to the next stage. */
    fun runSync() {
        // Problems are reported as a Failed stage rather than through authError, because runSync
        // is also started outside the sign-in form.
        val store = store ?: run { stage = Stage.Failed(L.setup.storeMissing); return }
        val baseURL = normalizedBaseURL ?: run { stage = Stage.Failed(L.setup.badUrl(baseURLText)); return }
        viewModelScope.launch {
            stage = Stage.Syncing
            syncNote = null
            try {
                val api = OrderPadSyncAPI(
                    OrderPadSyncAPI.Configuration(
                        baseURL, companySeq, customerSeq))
                val engine = SyncEngine(
                    api, store, SyncEngine.Configuration(120.toDuration(DurationUnit.SECONDS), PAGE_SIZE))
                val report = withContext(Dispatchers.IO) { runSyncReport(engine, this@AppModel) }
                syncReport = report
                // Only a complete report sets lastSyncedAt. That timestamp also makes the pricing
                // refresh in syncFollowUp skip itself, because it runs within two minutes.
                if (report.isComplete) { lastSyncedAt = Date(); pricingStale = false } else { pricingStale = true }
                syncProgress = null
                loadCatalog()
                // Saved after the catalog loads. A failed save is ignored, so the next start()
                // finds no registration and wipes the synced data.
                runCatching {
                    store.saveRegistration(
                        LocalStore.Registration(
                            companyCode.trim().uppercase(), companyName, companySeq,
                            customerSeq, loginID, baseURLText),
                        deviceID)
                }
                // A sync that yields no style groups counts as failed. The message names the first
                // failed domain and its reason, or says there were no items.
                if (styleGroups.isEmpty()) {
                    stage = Stage.Failed(
                        report.failed.firstOrNull()?.let { "${it.domain.rawValue}: ${it.reason}" }
                            ?: L.setup.noItems)
                } else {
                    // More than one ship-to address sends the user through SelectShipTo first. One
                    // or none goes straight to Ready.
                    stage = if (shipToOptions.size > 1) Stage.SelectShipTo else Stage.Ready
                }
                // Launched whatever the stage outcome above, including Failed.
                launch { syncFollowUp() }
            } catch (t: Exception) {
                stage = Stage.Failed(t.message ?: "동기화에 실패했습니다")
            }
        }
    }

    /** After a sync: the payment methods, a pricing refresh when the sync left it stale, and the thumbnails. */
    private suspend fun syncFollowUp() {
        // This call only launches its own coroutine. The pricing refresh that follows is awaited
        // before the thumbnail prefetch starts.
        loadPaymentOptions()
        refreshPricingData()
        runSyncPrefetch(this)
    }

    /** At start with synced data: the payment methods, the pricing domains, then the thumbnails. */
    private suspend fun startCatalogFollowUp() {
        loadPaymentOptions()
        startRefresh(this)
        startPrefetch(this)
    }

    /** At start with synced data: the pending outbox count and the order history. */
    private suspend fun loadOrdersAtStart() {
        val s = store ?: return
        // A failed count read shows 0 pending orders.
        pendingOutboxCount = withContext(Dispatchers.IO) { runCatching { s.pendingOutboxCount() }.getOrDefault(0) }
        loadOrderHistory()
    }

    fun startWithSelectedShipTo() {
        // Has no effect in any other stage.
        if (stage is Stage.SelectShipTo) stage = Stage.Ready
    }

    /**
     * Re-pulls only the domains that affect pricing, skipped when the last
     * completed sync is less than two minutes old.
     */
    suspend fun refreshPricingData() {
        val store = store ?: return
        val baseURL = normalizedBaseURL ?: return
        val last = lastSyncedAt
        // For example, a sync 90 seconds ago gives 90,000 < 120,000 ms and returns. A failed or
        // incomplete sync never updates lastSyncedAt, so it never blocks a refresh.
        if (last != null && Date().time - last.time < 120_000L) return
        // Only the domains flagged affectsPricing are pulled again; the rest of the catalog stays
        // as it was.
        val domains = SyncDomain.entries.filter { it.affectsPricing }
        pricingRefresh = 0 to domains.size
        val report = try {
            val api = OrderPadSyncAPI(
                OrderPadSyncAPI.Configuration(
                    baseURL, companySeq, customerSeq))
            val engine = SyncEngine(
                api, store, SyncEngine.Configuration(60.toDuration(DurationUnit.SECONDS), PAGE_SIZE))
            withContext(Dispatchers.IO) {
                refreshPricingReport(engine, domains)
            }
        } catch (_: Exception) {
            // Any error clears the progress and marks prices stale without touching the store or
            // the loaded catalog.
            pricingRefresh = null; pricingStale = true; return
        }
        pricingRefresh = null
        if (report.isComplete) { lastSyncedAt = Date(); pricingStale = false } else { pricingStale = true }
        // The store is pruned to the current customer before the catalog is reloaded, and a prune
        // failure is ignored.
        runCatching { store.pruneToCustomer(customerSeq) }
        loadCatalog()
    }

    /**
     * Fetches every item's thumbnail ahead of time, reporting progress
     * through [imagePrefetch].
     */
    suspend fun prefetchThumbnails() {
        // Needs both the URL builder (null until the store is open) and the repository.
        val urls = imageURLs ?: return
        val r = repo ?: return
        val seqs = runCatching { r.allItemSeqs() }.getOrDefault(emptyList())
        if (seqs.isEmpty()) return
        imagePrefetch = 0 to seqs.size
        // An error ends the prefetch quietly, and the progress is cleared either way.
        runCatching {
            imageStore.prefetch(seqs.map { urls.thumbnail(it) }) { done, total ->
                imagePrefetch = done to total
            }
        }
        imagePrefetch = null
    }

    /**
     * Loads everything the catalog screens need on the IO dispatcher. Each source falls
     * back to an empty list (or null) on failure, so one broken query does not block the rest.
     */
    private suspend fun loadCatalog() {
        val r = repo ?: return
        withContext(Dispatchers.IO) {
            // Each source is read separately, so one broken query leaves just that list empty.
            val styleGroups = runCatching { r.styleGroups(today) }.getOrDefault(emptyList())
            val customers = runCatching { r.customers() }.getOrDefault(emptyList())
            val catalogs = runCatching { r.catalogs(today) }.getOrDefault(emptyList())
            val banners = runCatching { r.banners(today) }.getOrDefault(emptyList())
            val priceCodes = runCatching { r.loadPriceCodes() }.getOrDefault(emptyList())
            val tierPrices = runCatching { r.loadTierPrices() }.getOrDefault(emptyList())
            val customerContext = runCatching { r.customer(customerSeq) }.getOrNull()
            val customerProfile = runCatching { r.profile(customerSeq) }.getOrNull()
            val shipToOptions = runCatching { r.shipToOptions(customerSeq) }.getOrDefault(emptyList())
            // Items referenced by tier prices, each looked up once; failed lookups are skipped.
            val tierItems = tierPrices.map { it.itemSeq }.toSet().mapNotNull { seq ->
                runCatching { r.item(seq, today) }.getOrNull()
            }
            val newArrivals = runCatching { r.newArrivals(newArrivalCutoff(today), today) }.getOrDefault(emptyList())
            // State is written on Main, and the category contents load only after applyCatalog, so
            // the contents use the new repository data.
            withContext(Dispatchers.Main) {
                applyCatalog(styleGroups, customers, catalogs, banners, priceCodes, tierPrices,
                    tierItems, newArrivals, customerContext ?: CustomerContext(), customerProfile, shipToOptions)
            }
            loadCategoryContents()
        }
    }

    var categoryPath by mutableStateOf<List<ItemCategory>>(emptyList())
        private set
    var categoryContents by mutableStateOf(CategoryContents(emptyList(), emptyList()))
        private set
    // 검색
    var searchText by mutableStateOf("")
        private set
    var searchResults by mutableStateOf<List<CatalogItem>>(emptyList())
        private set
    var searchHasMore by mutableStateOf(false)
        private set

    fun openCategory(category: ItemCategory) {
        // Appends without checking for duplicates. Callers pass only a child of the current node.
        categoryPath = categoryPath + category
        loadCategoryContents()
    }

    /// "상품 리스트를 맨 위로" 신호. 증가시키면 발동.
    var catalogScrollResetToken by mutableStateOf(0)
        private set

    fun resetCatalogToRoot() {
        if (categoryPath.isNotEmpty()) {
            // Passing null empties the path and reloads the root contents.
            popCategory(null)
        }
        if (searchText.isNotEmpty()) {
            // Clears the results synchronously, because search returns early on blank text.
            search("")
        }
        // Increased every time, even when path and search were already empty, so the list scrolls
        // to the top on each reset.
        catalogScrollResetToken++
    }

    /** Pops the category path back to [to] (inclusive), or to the root when [to] is null. */
    fun popCategory(to: ItemCategory?) {
        // For example, path [A, B, C] with to = B gives index 1 and keeps [A, B]. A category not
        // in the path gives -1 and keeps the whole path.
        val list = if (to != null) {
            val i = categoryPath.indexOfFirst { it.categoryID == to.categoryID }
            categoryPath.subList(0, if (i < 0) categoryPath.size else i + 1)
        } else {
            emptyList()
        }
        categoryPath = list
        loadCategoryContents()
    }

    private fun loadCategoryContents() {
        val r = repo ?: return
        // A null node means the root categories.
        val node = categoryPath.lastOrNull()?.categoryID
        viewModelScope.launch {
            val contents = withContext(Dispatchers.IO) { loadCategoryContentsSafely(r, node) }
            // Each call starts its own coroutine, and whichever load finishes last sets the
            // contents.
            categoryContents = contents
        }
    }

    fun search(text: String) {
        // searchText is stored as given, even blank. Only non-blank text queries the repository.
        searchText = text
        val r = repo
        if (r != null && text.isNotBlank()) {
            viewModelScope.launch {
                val page = withContext(Dispatchers.IO) { searchPageLoader(r, text, this@AppModel) }
                searchResults = page.items
                searchHasMore = page.hasMore
            }
            return
        }
        searchResults = emptyList()
        searchHasMore = false
    }

    /**
     * Any repository error gives an empty list, and the query runs on the caller's thread.
     */
    fun items(style: String): List<CatalogItem> =
        runCatching { repo?.items(style, today) ?: emptyList() }.getOrDefault(emptyList())

    var lastSubmit by mutableStateOf<SubmitOutcomeUi?>(null)
        private set
    var pendingOutboxCount by mutableStateOf(0)
        private set

    fun setQty(qty: Int, item: CatalogItem) {
        // Quantities for non-orderable items are ignored, so the cart never holds one through this
        // path.
        if (!item.isOrderable) return
        cart.set(qty, item)
        // Clears the previous submit outcome, so an old result is not shown next to a changed
        // cart.
        lastSubmit = null
        recalculate()
    }

    fun addQty(delta: Int, item: CatalogItem) {
        // Clamped at zero: quantity 2 with delta -5 sets 0.
        setQty(maxOf(0, cart.qty(item.itemSeq) + delta), item)
    }

    fun clearCart() {
        cart.removeAll()
        lastSubmit = null
        recalculate()
    }

    fun recalculate() {
        val repo = repo ?: return
        // An empty cart clears the pricing without calling the engine.
        if (cart.isEmpty) {
            cart.pricing = null
            return
        }
        // Any error in the engine or the fallback loads leaves pricing null, which submitOrder
        // then rejects as an empty cart.
        cart.pricing = runCatching {
            PricingEngine.calculate(PricingInput(
                today = today,
                customer = customerContext ?: repo.customer(customerSeq),
                items = cart.entries.map { ItemRow(itemSeq = it.item.itemSeq, priceCode = it.item.priceCode) },
                priceCodes = priceCodes.ifEmpty { repo.loadPriceCodes() },
                tierPrices = tierPrices.ifEmpty { repo.loadTierPrices() },
                cart = cart.entries.map { entry ->
                    CartLine(itemSeq = entry.item.itemSeq, qty = BigDecimal(entry.qty))
                },
            ))
        }.getOrNull()
    }

    /**
     * Validates the priced cart and sends the order on the IO dispatcher.
     * Validation failures and send errors are recorded as rejected outcomes.
     */
    suspend fun submitOrder(options: OrderOptions = OrderOptions()): SubmitOutcomeUi {
        val s = store
        val repo = repo
        val pricing = cart.pricing
        // Refuse to submit an unpriced cart or one with remaining quantity violations.
        if (s == null || repo == null || pricing == null) {
            // A missing store, missing repository or null pricing (empty cart or failed pricing)
            // all give the same empty-cart rejection.
            return record(SubmitOutcomeUi.Rejected("장바구니가 비어 있습니다"))
        }
        // Pricing reports quantity-limit violations, and any left over block the order.
        if (pricing.violations.isNotEmpty()) {
            return record(SubmitOutcomeUi.Rejected("수량 제한 위반이 남아 있습니다"))
        }

        val baseURL = normalizedBaseURL ?: return record(SubmitOutcomeUi.Rejected("서버 주소가 올바르지 않습니다"))

        return try {
            withContext(Dispatchers.IO) {
                // Calls the five-argument extension overload, which performs the send and is
                // expected to record its own outcome.
                this@AppModel.submitOrder(repo, pricing, s, options, baseURL)
            }
        } catch (e: Exception) {
            // A thrown error is recorded as a rejection with its message, or a generic one.
            record(SubmitOutcomeUi.Rejected(e.message ?: "주문을 보내지 못했습니다"))
        }
    }

    /** Sets order outcome UI state on Main thread, clears cart on success and refreshes the pending outbox count. */
    internal suspend fun record(outcome: SubmitOutcomeUi): SubmitOutcomeUi {
        // Runs on Main because it changes Compose state and the cart, whichever dispatcher the
        // caller used.
        withContext(Dispatchers.Main) {
            lastSubmit = outcome
            // Only a Sent outcome empties the cart, and the pricing is left as it was.
            if (outcome is SubmitOutcomeUi.Sent) cart.removeAll()
            // The pending outbox count is read again after every outcome, and a failed read shows
            // 0.
            pendingOutboxCount = runCatching { store?.pendingOutboxCount() ?: 0 }.getOrDefault(0)
        }
        return outcome
    }

    // ── Order history ─────────────────────────────────────────────────────

    /** Loaded list of orders. */
    var orderHistory: List<OrderRecordUi> by mutableStateOf(emptyList())
        private set

    /** True while a fetch is in progress (guards double-loads). */
    var isLoadingOrders: Boolean by mutableStateOf(false)
        private set

    /** True when the last order check failed. */
    var orderCheckFailed: Boolean by mutableStateOf(false)
        private set


    /**
     * Date-range filter for order history.
     * Changing this reloads the order history.
     */
    var historyPeriod: String
        get() = historyPeriodState
        set(value) {
            // Setting the same period again does not trigger a reload.
            if (value == historyPeriodState) return
            historyPeriodState = value
            loadOrderHistory()
        }

    /**
     * Loads the order list on the IO dispatcher.
     * Guard against double-calls with [isLoadingOrders].
     */
    fun loadOrderHistory() {
        val s = store ?: return
        // While a load runs, further calls return at once. The period check after the load catches
        // up on a change made in between.
        if (isLoadingOrders) return
        isLoadingOrders = true
        // Captured so the completion can tell whether historyPeriod changed while this load ran.
        val period = historyPeriod
        viewModelScope.launch {
            val records = withContext(Dispatchers.IO) { loadOrderHistoryRecords(s) }
            orderHistory = records
            isLoadingOrders = false
            // A period chosen while this load ran was skipped above: load it now.
            if (period != historyPeriod) loadOrderHistory()
        }
    }

    /**
     * Backing state for scanLog. Each scan replaces the whole list with a new one.
     */
    private val scanLogState: MutableState<List<ScanEntry>> = mutableStateOf(emptyList())

    // Local orders merged with the server's orders and invoices; if the server can't be
    // reached the local list is returned and the order check is flagged as failed.
    internal fun buildHistory(localStore: LocalStore): List<OrderRecordUi> {
        // Only local orders that have an orderID are indexed, so unsent local orders are never
        // merged with server rows.
        val byOrderId = mutableMapOf<String, OrderRecordUi>()
        val local = runCatching { localStore.orders(this.companyCode) }.getOrElse { listOf<OrderSummary>() }.map { o ->
            val lines = runCatching { localStore.storeOrderLines(o.seq) }.getOrElse { listOf<OrderDetailLine>() }
            // totalQty is the sum of the stored line quantities and thumbs is the first four line
            // itemSeqs. hasLocalDetail tells reorder whether local lines exist.
            val rec = OrderRecordUi(orderID = o.orderID, serverOrderSeq = null, localSeq = o.seq, status = o.status, orderDateStr = o.orderDateStr, poNumber = o.poNumber, lineCount = o.lineCount, totalQty = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.qty }, total = o.total, confirmedOnServer = o.confirmedOnServer, hasLocalDetail = lines.isNotEmpty(), thumbs = lines.map { it.itemSeq }.take(4))
            o.orderID?.let { byOrderId[it] = rec }
            rec
        }.toMutableList()
        // Without a base URL or repository only local orders are returned. Sorting by orderID
        // descending places orders without an orderID last.
        val base = normalizedBaseURL ?: return local.sortedByDescending { it.orderID }
        val repo = this.repo ?: return local.sortedByDescending { it.orderID }
        try {
            val profile = repo.profile(this.customerSeq)
            val api = OrderHistoryAPI(base, this.companySeq, this.customerSeq, repo.customerID(this.customerSeq), salesmanSeq = profile.salesmanSeq)
            // runBlocking holds the calling thread until the fetch ends. A failure here falls to
            // the catch below, while the invoice and payment fetches may each fail on their own.
            var server = runBlocking { fetchServerOrders(api, this@AppModel) }
            val fetchedInvoices = runCatching { runBlocking { fetchInvoices(api, this@AppModel) } }.getOrNull()
            // Tells InvoicePayability.decide whether the invoice list is actually known or only
            // empty because the fetch failed.
            val invoicesLoaded = fetchedInvoices != null
            var invoices = fetchedInvoices ?: listOf<OrderHistoryAPI.ServerInvoice>()
            // If two invoices share an orderID, the later one in the list wins.
            val invByOrder = invoices.associateBy { it.orderID }
            val ledgerSeqs = invoices.map { it.invoiceSeq }.filter { it > 0 }.toSet()
            var payments = runBlocking { runCatching { fetchPaidRows(base, this@AppModel) }.getOrNull() } ?: emptyList()
            // An invoice counts as settled when PaymentGate remembered it on this device, when the
            // payments list shows it paid, or when it was paid in this run.
            val settled: Set<Int> = PaymentGate.settledInvoiceSeqs(getApplication<Application>(), this.companyCode, this.customerSeq) + PaymentsAPI.settledInvoiceSeqs(payments) + settledThisRun
            for (srv in server) {
                val inv = invByOrder[srv.orderID]
                val localRecord = byOrderId[srv.orderID]
                if (localRecord != null) {
                    val i = local.indexOfFirst { it.orderID == srv.orderID }
                    if (i >= 0) {
                        // The server fills in seq, invoice data and confirmation. The invoice
                        // amount replaces the local total unless it is zero: 125.50 replaces it, 0
                        // keeps the local total.
                        local[i] = local[i].copy(serverOrderSeq = srv.orderSeq, total = inv?.amount?.takeUnless { it.signum() == 0 } ?: local[i].total, confirmedOnServer = true, isInvoiced = srv.isInvoiced || inv != null, invoiceNo = inv?.invoiceNo ?: srv.invoiceNo, invoiceSeq = inv?.invoiceSeq ?: srv.invoiceSeq, invoiceDateStr = inv?.invoiceDateStr ?: "")
                    }
                    continue
                }
                // Orders known only to the server are added as SENT. A missing order date falls
                // back to the invoice date, and the total to the invoice amount or zero.
                local.add(OrderRecordUi(orderID = srv.orderID, serverOrderSeq = srv.orderSeq, localSeq = null, status = OrderStatus.SENT, orderDateStr = srv.orderDateStr.ifEmpty { inv?.invoiceDateStr ?: "" }, totalQty = srv.qty, total = inv?.amount ?: BigDecimal.ZERO, confirmedOnServer = true, isInvoiced = srv.isInvoiced || inv != null, invoiceNo = inv?.invoiceNo ?: srv.invoiceNo, invoiceSeq = inv?.invoiceSeq ?: srv.invoiceSeq, invoiceDateStr = inv?.invoiceDateStr ?: ""))
            }
            for (i in local.indices) {
                val e = local[i]
                // Only invoiced rows with a positive invoiceSeq get a payability. All other rows
                // keep their default.
                if (e.isInvoiced && e.invoiceSeq > 0) {
                    local[i] = e.copy(payability = InvoicePayability.decide(e.invoiceSeq, invoicesLoaded, ledgerSeqs, settled))
                }
            }
            orderCheckFailed = false
        } catch (e: Exception) {
            // When the server part fails, rows merged before the failure stay in the list, so the
            // result can be partly merged.
            orderCheckFailed = true
        }
        return local.sortedByDescending { it.orderID }
    }

    suspend fun orderLines(order: OrderRecordUi): List<OrderDetailLine> {
        val s = this.store ?: return emptyList()
        // Orders that exist only on the server have no localSeq and give no local lines.
        val seq = order.localSeq ?: return emptyList()
        return withContext(Dispatchers.IO) { s.storeOrderLines(seq) }
    }

    suspend fun serverLines(order: OrderRecordUi): List<OrderHistoryAPI.ServerLine> {
        val base = normalizedBaseURL ?: return emptyList()
        val repo = this.repo ?: return emptyList()
        val serverOrderSeq = order.serverOrderSeq ?: return emptyList()
        // Invoiced orders are read by their invoice, the others by their order.
        val serial = order.invoiceSeq.takeIf { order.isInvoiced && it > 0 } ?: serverOrderSeq
        return withContext(Dispatchers.IO) {
            serverLinesLoader(base, this@AppModel, repo, order, serial)
        }
    }

    suspend fun reorder(order: OrderRecordUi): ReorderResultUi {
        val repo = this.repo ?: return ReorderResultUi(added = 0)
        val skipped = mutableListOf<String>()
        val added = Ref.IntRef()
        // Local lines are used when present, and server lines only otherwise.
        val lines = if (order.hasLocalDetail) {
            orderLines(order).map { it.itemSeq to it.qty }
        } else {
            serverLines(order).map { it.itemSeq to it.qty }
        }
        // Cart changes happen on Main. The IntRef and the skipped list are filled there and read
        // after the switch returns.
        withContext(Dispatchers.Main) {
            // Lines whose item is no longer in the catalog are reported back instead of added.
            reorderItems(lines, skipped, added, repo)
        }
        return ReorderResultUi(added = added.element, skipped = skipped)
    }

    suspend fun identifyLines(lines: List<OrderHistoryAPI.ServerLine>): List<ServerLineItem> {
        // Without a repository every line is returned as Unknown, keeping the result the same
        // length as the input.
        val repo = this.repo ?: return List(lines.size) { ServerLineItem.Unknown }
        return withContext(Dispatchers.IO) {
            it.ncloud.b2b.identifyLines(lines, this@AppModel, repo)
        }
    }

    private fun setScanLog(list: List<ScanEntry>) { scanLogState.value = list }
    val scanLog: List<ScanEntry> get() = scanLogState.value

    /** スキャンしたコードを商品に解決し、数量を追加してログに記録する。 */
    fun scan(code: String): ScanOutcome {
        val trimmed = code.trim()
        val r = repo ?: return ScanOutcome.NotFound(trimmed)
        val s = store ?: return ScanOutcome.NotFound(trimmed)
        // A failed resolve, a missing match and a missing active item all report NotFound with the
        // trimmed code.
        val match = runCatching { BarcodeResolver(s).resolve(trimmed) }.getOrNull()
            ?: return ScanOutcome.NotFound(trimmed)
        val item = runCatching { r.activeItem(match.itemSeq, today) }.getOrNull()
            ?: return ScanOutcome.NotFound(trimmed)
        // Checked here so a non-orderable match is reported rather than silently ignored by
        // setQty.
        if (!item.isOrderable) return ScanOutcome.NotOrderable(item.itemID)
        // Goes through addQty, so the quantity adds to what is already in the cart and the cart is
        // priced again.
        addQty(match.quantity, item)
        scanSeq += 1
        // 新しいスキャンをログの先頭に追加する
        setScanLog(listOf(ScanEntry(scanSeq, trimmed, item.itemSeq, item.itemName, match.quantity,
            match.source.rawValue)) + scanLog)
        return ScanOutcome.Added(item.itemSeq, match.quantity)
    }

    fun clearScanLog() {
        setScanLog(emptyList())
    }

    fun loadCatalogs() {
        val r = repo ?: return
        viewModelScope.launch {
            // Replaces the whole list with what loadCatalogsSafely returns.
            catalogs = withContext(Dispatchers.IO) { loadCatalogsSafely(r) }
        }
    }

    /** 端末に取得済みなら File、未取得なら null。 */
    suspend fun cachedCatalog(entry: CatalogEntry): File? = catalogStore.cached(entry)

    /** サーバーから取得した File を返す。失敗時は null。 */
    suspend fun openCatalog(entry: CatalogEntry): File? {
        // The file server base comes from the image URL builder, so no catalog can be fetched
        // before the store is open. A fetch error gives null.
        val base = imageURLs?.base ?: return null
        return runCatching { catalogStore.fetch(entry, base) }.getOrNull()
    }

    suspend fun removeCatalog(entry: CatalogEntry) { catalogStore.remove(entry) }

    /** 取引明細書 PDF を取得して File で返す。接続先が無ければ null。 */
    suspend fun statementPDF(): File? {
        // Null until the store is open. The request uses the current customer and company code.
        val base = imageURLs?.base ?: return null
        val api = StatementAPI(base, customerSeq, companyCode, getApplication<Application>().filesDir)
        val lang = prefs.language
        // On failure the cached copy (shown as stale) or null is returned, and statementFailure
        // tells the UI why.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // An unset language preference is sent as an empty string.
            statementPDF(api, lang ?: "")
        }
    }


    /** 同期済みデータと登録情報を消去して登録画面へ戻す。 */
    fun signOut() {
        // Unlike clearTenantData, the company preferences are kept, so the next launch still
        // pre-fills the last company.
        runCatching { store?.clearSyncedData() }
        runCatching { store?.clearRegistration() }
        // Going through the tab setter also resets the catalog path and search when the catalog
        // tab was open.
        session = null; stage = Stage.Setup; loginID = ""; password = ""; tab = RootTab.HOME
        // スキャン履歴・テナント画面状態を残さない
        setScanLog(emptyList())
        // customerSeq 0 blocks payment starts until the next sign-in. companySeq returns to its
        // default of 1.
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
    /**
     * Changes only the stage. The store, registration and loaded data stay in place.
     */
    fun backToSetup() { stage = Stage.Setup }

    // ---- バナー画像・商品画像の取得 ----


    private val imageURLs: ItemImageURLBuilder?
        get() = store?.let { ItemImageURLBuilder.resolve(it, companySeq) }

    internal suspend fun bannerImage(banner: Banner, preferMobile: Boolean): ByteArray? {
        // A null base is passed through. The banner then decides whether it still has a usable
        // address, and null here means there is no image.
        val uri = banner.imageUri(imageURLs?.base, preferMobile) ?: return null
        return runCatching { imageStore.data(uri) }.getOrNull()
    }

    /** full なら原寸、そうでなければサムネイル。cachedOnly ならキャッシュのみを見る。 */
    internal suspend fun imageData(itemSeq: Int, full: Boolean, cachedOnly: Boolean): ByteArray? {
        val urls = imageURLs ?: return null
        // full chooses the original-size URL, otherwise the thumbnail URL, and any read error
        // gives null.
        val uri = if (full) urls.full(itemSeq) else urls.thumbnail(itemSeq)
        return runCatching {
            if (cachedOnly) imageStore.cachedData(uri) else imageStore.data(uri)
        }.getOrNull()
    }

    /**
     * Reports the image store's size in bytes, which clearImageCache resets.
     */
    suspend fun imageCacheBytes(): Long = imageStore.bytes()

    suspend fun clearImageCache() { imageStore.clear() }

}
