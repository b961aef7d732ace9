package it.ncloud.b2b

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import it.ncloud.b2b.core.Banner
import it.ncloud.b2b.core.CatalogFileStore
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CategoryContents
import it.ncloud.b2b.core.CustomerContext
import it.ncloud.b2b.core.EventPromotions
import it.ncloud.b2b.core.ItemImageStore
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.PaymentMethodsAPI
import it.ncloud.b2b.core.PriceCodeRow
import it.ncloud.b2b.core.Session
import it.ncloud.b2b.core.StyleGroup
import it.ncloud.b2b.core.SyncEngine
import it.ncloud.b2b.core.TierPriceRow
import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID

class AppModel(app: Application) : AndroidViewModel(app) {

    /// 현재 연결 서버의 directory API 주소.
    var directoryURL: URI = URI("https://api.directory.example/api/")
        internal set

    companion object {
        const val COMPANY_SEQ_IN_TENANT_DB = 1
    }

    var stage by mutableStateOf<Stage>(Stage.Loading)
        private set

    /**
     * The backing field lets the tab setter compare the old tab with the new one before switching.
     */
    private var tabState by mutableStateOf(RootTab.HOME)
    var tab: RootTab
        get() = tabState
        set(value) {
            // 카탈로그 탭을 "새로 들어오는 순간" 카테고리 탐색 상태를 초기화한다.
            // 카탈로그 탭 안에서 일어나는 이동(경로 변경)은 이 초기화를 거치지 않는다.
            if (value == RootTab.CATALOG && tabState != RootTab.CATALOG) {
                // This runs only when entering the catalog tab from another tab. Setting CATALOG
                // again while already on it keeps the current path.
                resetCatalogToRoot()
            }
            tabState = value
        }

    // ─── 로그인 섹션 입력값 ───
    var companyCode by mutableStateOf("")
    var baseURLText by mutableStateOf("http://orderpad.example/api/")
    // companySeq 기본값 1.
    var companySeq by mutableStateOf(1)

    // bootstrap 서버 주소.
    val bootstrapURL: URI = URI("https://api.directory.example/api/")

    // 처음 쓸 때 한 번만 만든다.
    private val prefs: AppPreferences by lazy { AppPreferences(getApplication<Application>()) }

    // 이 기기의 고유 ID. 처음 만들 때 저장해 두고 계속 유지.
    private val deviceID: String by lazy {
        val sp = getApplication<Application>().getSharedPreferences("b2b.device", 0)
        // The first read stores a random UUID, and later reads return that stored value, so the ID
        // stays the same across restarts until app data is cleared. apply() writes to disk in the
        // background.
        sp.getString("deviceID", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("deviceID", it).apply()
        }
    }

    // ─── 서버 ↔ 로컬 동기화 ───
    var session: Session? by mutableStateOf(null)
        private set

    internal var customerContext: CustomerContext? = null

    internal var customerProfile: CatalogRepository.CustomerProfile? = null

    var customers by mutableStateOf(emptyList<CatalogRepository.CustomerSummary>())
        internal set
    var customerSeq by mutableStateOf(3)
        private set
    var loginID by mutableStateOf("")
    var password by mutableStateOf("")
    var authError by mutableStateOf<String?>(null)
    var isSigningIn by mutableStateOf(false)
        private set

    val customerName: String
        get() = customers.firstOrNull { it.seq == customerSeq }?.customerName ?: "거래처 $customerSeq"

    // ─── 동기화 진행 등 ───
    var syncNote by mutableStateOf<String?>(null)
        private set

    var syncProgress: SyncEngine.Progress? by mutableStateOf(null)
    var pricingRefresh: Pair<Int, Int>? by mutableStateOf(null)
        internal set
    var imagePrefetch: Pair<Int, Int>? by mutableStateOf(null)
        private set
    var shipToOptions: List<CatalogRepository.ShipTo> by mutableStateOf(emptyList())
        internal set
    var newArrivals: List<CatalogItem> by mutableStateOf(emptyList())
        internal set
    internal var priceCodes: List<PriceCodeRow> = emptyList()
    internal var tierPrices: List<TierPriceRow> = emptyList()
    /// 이벤트 가격 산출에 쓰일 품목 — EventPromotions.current 의 입력.
    internal var promotionItems: List<CatalogItem> = emptyList()

    /// 현재 프로모션 중 해당 품목이 들어 있는 첫 프로모션과 그 품목. 없으면 null.
    fun promotion(itemSeq: Int): Pair<EventPromotions.Promotion, EventPromotions.Item>? {
        // This is recomputed from the current cart on every call. When several promotions contain
        // the item, the first one in the order returned by EventPromotions.current wins.
        for (p in promotions) {
            val hit = p.items.firstOrNull { it.item.itemSeq == itemSeq } ?: continue
            return p to hit
        }
        return null
    }

    /// 현재 장바구니 수량 기준 적용 가능한 프로모션 목록.
    val promotions: List<EventPromotions.Promotion>
        get() {
            // With no promotion items there is nothing to match, so the cart is not walked at all.
            if (promotionItems.isEmpty()) return emptyList()
            // Quantities are summed per itemSeq, so two cart entries of the same item count
            // together. For example, entries of item 7 with qty 2 and qty 3 give amounts[7] = 5.
            val amounts = mutableMapOf<Int, BigDecimal>()
            for (e in cart.entries) {
                val k = e.item.itemSeq
                amounts[k] = (amounts[k] ?: BigDecimal.ZERO).add(BigDecimal(e.qty))
            }
            return EventPromotions.current(
                promotionItems,
                tierPrices,
                amounts,
                customerContext?.grade ?: 1,
                getToday(),
            )
        }
    val imageSource: ModelItemImageSource by lazy { ModelItemImageSource(this) }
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

    var companyName by mutableStateOf("")
    var companyRemembered by mutableStateOf(false)
    var paymentOptions by mutableStateOf(PaymentMethodsAPI.Options.unknown.supported)
    var paymentError by mutableStateOf<String?>(null)
    private val settledThisRun: MutableSet<Int> = LinkedHashSet()

    var store: LocalStore? = null
        private set

    var useBootstrap: Boolean = false
        private set

    var repo: CatalogRepository? = null
        private set

    private var scanSeq: Long = 0L

    private val COMPANY_ACTIVE = 2

    var categoryPath by mutableStateOf(emptyList<CatalogRepository.Node>())
    var categoryContents by mutableStateOf(CategoryContents(emptyList(), emptyList()))

    // 검색
    var searchText by mutableStateOf("")
    var searchResults by mutableStateOf(emptyList<CatalogItem>())
    var searchHasMore by mutableStateOf(false)
    /// "상품 리스트를 맨 위로" 신호. 증가시키면 발동.
    var catalogScrollResetToken: Int by mutableStateOf(0)

    // ─── 장바구니/주문 상태 ───
    val cart = Cart()
    var lastSubmit by mutableStateOf<String?>(null)
    var pendingOutboxCount: Int by mutableStateOf(0)
    internal var orderPlacedToken: Int by mutableStateOf(0)
    internal var paymentFlowCloseToken: Int by mutableStateOf(0)
    var shipToAddrSeq: Int? by mutableStateOf(null)

    // ─── 주문 이력 ───
    var orderHistory: List<String> by mutableStateOf(emptyList())
        private set
    var isLoadingOrders by mutableStateOf(false)
    var orderCheckFailed by mutableStateOf(false)
    // 기본값은 올해(yyyy).
    private var historyPeriodState by mutableStateOf(getToday().take(4))

    // ─── 바코드/QR 스캔 ───
    var scanLog by mutableStateOf(emptyList<String>())
        private set
    var showScanner by mutableStateOf(false)

    // ─── 카탈로그 DB 캐시 ───
    var catalogs by mutableStateOf(emptyList<String>())
        private set
    var statementFailure by mutableStateOf<String?>(null)
    var statementStaleSavedAtText by mutableStateOf<String?>(null)
    /**
     * Catalogs go under filesDir, which persists. Item images go under cacheDir, which the system
     * may clear, so images can be fetched again.
     */
    private val catalogStore: CatalogFileStore by lazy {
        CatalogFileStore(File(getApplication<Application>().filesDir, "Catalogs"))
    }
    private val imageStore: ItemImageStore by lazy {
        ItemImageStore(File(getApplication<Application>().cacheDir, "ItemImages"))
    }

    // ─── 헬퍼 ───
    /// 오늘 날짜(yyyyMMdd).
    fun getToday(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
