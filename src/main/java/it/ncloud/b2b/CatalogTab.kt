/*
 * Runs the catalog ordering flow as a small state machine held in composition. CatalogTab keeps
 * the current CatalogStep, and each step composable shows one screen: it maps AppModel data into a
 * UI state object and sends user actions back to AppModel. Browse, StyleDetail and ItemQty each
 * lead to Cart. Cart remembers the step that opened it, so Back returns there, and Cart leads on
 * to Confirm, which submits the order. UI states are rebuilt from model.cart on every
 * recomposition, so quantity and pricing changes show at once. The private helpers at the end turn
 * catalog items, categories and sync information into UI models.
 */
package it.ncloud.b2b

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.ItemCategory
import it.ncloud.b2b.core.quantityText
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.launch

/** 카탈로그 — 검색·카테고리 → 항목 → (재고·가격 + 수량) → 장바구니 → 확정. */
@Composable
fun CatalogTab(model: AppModel, onBack: () -> Unit = {}, onScan: () -> Unit = {}) {
    // 카탈로그 안의 화면 전환은 로컬 상태로 한다.
    var step by remember { mutableStateOf<CatalogStep>(CatalogStep.Browse) }
    // Each branch closes over `current`, so a Cart opened from ItemQty(x) stores ItemQty(x) as
    // `from`, and its Back restores that exact step together with its item.
    when (val current = step) {
        // Browse hands Back to the caller's onBack; BrowseStep only intercepts it itself while a
        // search is active or a category is open.
        CatalogStep.Browse -> BrowseStep(
            model, onBack,
            onItemClick = { step = CatalogStep.ItemQty(it) },
            onCart = { step = CatalogStep.Cart(from = current) },
            onStyle = { step = CatalogStep.StyleDetail(it) },
            onScan = onScan,
        )
        is CatalogStep.StyleDetail -> StyleDetailStep(
            model, current.style,
            onBack = { step = CatalogStep.Browse },
            onCart = { step = CatalogStep.Cart(from = current) },
        )
        is CatalogStep.ItemQty -> ItemQtyStep(
            model, current.item,
            onBack = { step = CatalogStep.Browse },
            onCart = { step = CatalogStep.Cart(from = current) },
        )
        is CatalogStep.Cart -> CartStep(
            model,
            onBack = { step = current.from },
            onConfirm = { step = CatalogStep.Confirm(from = current) },
        )
        is CatalogStep.Confirm -> ConfirmStep(
            model,
            // 장바구니가 비어 있으면 장바구니 앞의 화면으로 돌아간다.
            onBack = {
                step = if (model.cart.isEmpty)
                    (current.from as? CatalogStep.Cart)?.from ?: CatalogStep.Browse
                else current.from
            },
        )
    }
}

/**
 * Steps form a back chain, for example Browse → ItemQty(x) → Cart(from = ItemQty(x)) →
 * Confirm(from = Cart(...)). In the shown code Confirm.from is always a Cart, so emptying the cart
 * on Confirm returns to ItemQty(x).
 */
private sealed interface CatalogStep {
    /**
     * Browse carries no data: search text and the category position live in AppModel, so they
     * survive moving to other steps and back.
     */
    data object Browse : CatalogStep
    /** 스타일별 항목 화면. */
    data class StyleDetail(val style: String) : CatalogStep
    data class ItemQty(val item: CatalogItem) : CatalogStep
    data class Cart(val from: CatalogStep) : CatalogStep
    data class Confirm(val from: CatalogStep) : CatalogStep
}

@Composable
private fun BrowseStep(
    model: AppModel,
    onBack: () -> Unit,
    onItemClick: (CatalogItem) -> Unit,
    onCart: () -> Unit,
    onStyle: (String) -> Unit,
    onScan: () -> Unit,
) {
    // 카테고리 경로와 내용이 비어 있으면 1레벨을 채운다.
    val repo = model.repo
    // The effect is keyed on the repository instance. It loads the first level only when nothing
    // is loaded yet, so coming back from another step keeps the current category.
    LaunchedEffect(repo) { if (model.categoryPath.isEmpty() && model.categoryContents.isEmpty) model.popCategory(null) }
    // 뒤로: 검색 중이면 검색 해제, 카테고리 안이면 상위로. 루트에서는 여기서 소비하지 않는다.
    val hasSearch = model.searchText.isNotEmpty()
    // The handler is disabled at the root, so the outer handler receives Back. With path [A, B],
    // dropLast(1).lastOrNull() is A and the view moves up to A; with path [A] the result is null,
    // which returns to level one.
    BackHandler(enabled = hasSearch || model.categoryPath.isNotEmpty()) {
        if (hasSearch) model.search("") else model.popCategory(model.categoryPath.dropLast(1).lastOrNull())
    }
    // Model → UI 모델 매핑은 여기서 한다.
    val state = CatalogState(
        searchText = model.searchText,
        scrollResetToken = model.catalogScrollResetToken,
        searchResults = model.searchResults.map { it.toCardUi() },
        searchHasMore = model.searchHasMore,
        categoryPath = model.categoryPath.map { it.toNodeUi() },
        children = model.categoryContents.children.map { it.toNodeUi() },
        items = model.categoryContents.items.map { it.toCardUi() },
        itemRows = model.categoryContents.items.map { it.toQtyRow(model.cart, model) },
        searchRows = model.searchResults.map { it.toQtyRow(model.cart, model) },
        cartLineCount = model.cart.lineCount,
        cartTotal = model.cart.pricing?.totals?.total,
        isRefreshing = model.stage is AppModel.Stage.Syncing,
        status = syncStatus(model),
    )
    // onItemClick resolves a card only in the list that is currently visible. onQtyChange searches
    // category items first and then search results, so an item found in both uses the category
    // copy. The trailing lambda supplies the toolbar buttons.
    CatalogScreen(
        state = state,
        onSearchChange = { model.search(it) },
        onCategoryClick = { node -> model.openCategory(model.categoryFor(node)) },
        onCategoryUp = { node ->
            // 노드를 넘기면 그 깊이로, null이면 1레벨로 이동한다.
            model.popCategory(node?.let { target -> model.categoryPath.firstOrNull { it.categoryID == target.categoryID } })
        },
        // 카드 탭 → 항목 상세로 이동한다.
        onItemClick = { card ->
            val source = if (hasSearch) model.searchResults else model.categoryContents.items
            source.firstOrNull { it.itemSeq == card.itemSeq }?.let(onItemClick)
        },
        onQtyChange = { itemSeq, qty ->
            (model.categoryContents.items + model.searchResults)
                .firstOrNull { it.itemSeq == itemSeq }
                ?.let { model.setQty(qty, it) }
        },
        onBack = onBack,
        onCart = onCart,
    ) {
        // A category whose ID is a style opens the style's items on one screen.
        model.categoryPath.lastOrNull()?.categoryID?.takeIf { id -> model.styleGroups.any { it.style.equals(id, ignoreCase = true) } }
            ?.let { style -> IconButton(onClick = { onStyle(style) }, Modifier.testTag("catalog.style")) { Icon(Icons.AutoMirrored.Filled.ViewList, L.catalog.pickStyle) } }
        // The scan button is always shown. The style button appears only when the last category ID
        // matches a style group's style, ignoring case.
        IconButton(onClick = onScan, Modifier.testTag("catalog.scan")) { Icon(Icons.Filled.QrCodeScanner, L.home.scanOrder) }
    }
}

/** 스타일별 항목 화면. */
@Composable
private fun StyleDetailStep(model: AppModel, style: String, onBack: () -> Unit, onCart: () -> Unit) {
    // Back is always intercepted here and returns to Browse.
    BackHandler(onBack = onBack)
    // 항목은 스타일마다 한 번 읽고, UI 모델은 매번 다시 만들어 수량·장바구니 변화를 즉시 반영한다.
    val items = remember(style) { mutableStateOf(emptyList<CatalogItem>()) }
    // Until the load finishes the list is empty and no rows show. The effect is keyed on style, so
    // a new style restarts the load.
    LaunchedEffect(style) { items.value = model.items(style) }
    // toQtyRow is called without the model, so these rows carry no promotion price or condition
    // text, unlike the Browse rows.
    val state = StyleDetailState(
        title = model.styleTitle(style),
        rows = items.value.map { it.toQtyRow(model.cart) },
        cartLineCount = model.cart.lineCount,
        cartTotalText = model.cart.pricing?.totals?.total?.currencyText.orEmpty(),
    )
    // A quantity change is applied only to an itemSeq found among the loaded items.
    StyleDetailScreen(
        state = state,
        onQtyChange = { itemSeq, qty -> items.value.firstOrNull { it.itemSeq == itemSeq }?.let { model.setQty(qty, it) } },
        onBack = onBack,
        onOpenCart = onCart,
    )
}

@Composable
private fun ItemQtyStep(model: AppModel, item: CatalogItem, onBack: () -> Unit, onCart: () -> Unit) {
    // Back always returns to Browse, even when this step was reached again through Cart's Back.
    BackHandler(onBack = onBack)
    // UI 모델은 매번 새로 만들어 변화를 즉시 반영한다.
    val state = ItemQtyState(
        title = item.itemID,
        row = item.toQtyRow(model.cart),
        cartLineCount = model.cart.lineCount,
        cartTotalText = model.cart.pricing?.totals?.total?.currencyText.orEmpty(),
    )
    // The screen has a single row, so the itemSeq argument is ignored and the change goes to the
    // step's own item.
    ItemQtyScreen(
        state = state,
        onQtyChange = { _, qty -> model.setQty(qty, item) },
        onBack = onBack,
        onOpenCart = onCart,
    )
}

@Composable
private fun CartStep(model: AppModel, onBack: () -> Unit, onConfirm: () -> Unit) {
    BackHandler(onBack = onBack)
    // Each cart entry is joined with its pricing line by itemSeq. Without a line, the unit price
    // falls back to the catalog price and lineAmount stays null.
    val entries = model.cart.entries.map { entry ->
        val line = model.cart.line(entry.item.itemSeq)
        CartEntryUi(
            itemSeq = entry.item.itemSeq,
            itemID = entry.item.itemID,
            itemName = entry.item.itemName,
            packCount = entry.item.packCount,
            qty = entry.qty,
            unitPrice = line?.unitPrice ?: entry.item.unitPrice,
            lineAmount = line?.amount,
        )
    }
    // Quantity changes are resolved only among cart entries, so this screen can edit items already
    // in the cart but cannot add new ones.
    CartScreen(
        entries = entries,
        pricing = model.cart.pricing,
        onQtyChange = { itemSeq, qty ->
            model.cart.entries.firstOrNull { it.item.itemSeq == itemSeq }?.let { model.setQty(qty, it.item) }
        },
        onClear = { model.clearCart() },
        onBack = onBack,
        onConfirm = onConfirm,
    )
}

@Composable
private fun ConfirmStep(model: AppModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // The scope is tied to this step's composition, so leaving Confirm cancels a running
    // submission; the finally block still runs then.
    val scope = rememberCoroutineScope()
    val shipToOptions = model.shipToOptions.map { ShipToUi(it.addrSeq, it.name, it.addressLine) }
    // 결재조건·운송방법은 거래처 프로필의 기본값을 표시 전용으로 노출한다.
    var termsName by remember { mutableStateOf(L.common.unset) }
    var shipMethodName by remember { mutableStateOf(L.common.unset) }
    // PO number and memo are local remembered state. They are lost when this step leaves
    // composition, for example by going back to Cart and returning.
    var poNumber by remember { mutableStateOf("") }
    var memo by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var outcome by remember { mutableStateOf<SubmitOutcomeUi?>(null) }
    // Each lookup is wrapped in runCatching. A failed profile gives null seqs and so the unset
    // label; a failed option list gives an empty list and so the code label. For example, terms
    // seq 3 with a failed terms list gives codeN(3).
    LaunchedEffect(model.repo, model.customerSeq) {
        // Without a repository both labels stay unset.
        val repoNow = model.repo ?: return@LaunchedEffect
        val profile = runCatching { repoNow.profile(model.customerSeq) }.getOrNull()
        val terms = runCatching { repoNow.terms() }.getOrElse { emptyList() }
        termsName = optionName(terms, profile?.terms)
        val ship = runCatching { repoNow.shipMethods() }.getOrElse { emptyList() }
        shipMethodName = optionName(ship, profile?.sendMethod)
    }
    val state = OrderConfirmState(
        shipToOptions = shipToOptions,
        selectedShipToSeq = model.shipToAddrSeq,
        termsName = termsName,
        shipMethodName = shipMethodName,
        poNumber = poNumber,
        memo = memo,
        totals = model.cart.pricing?.totals?.let { OrderTotalsUi(it.subtotal, it.tax, it.total) },
        isCartEmpty = model.cart.isEmpty,
        isSending = sending,
        outcome = outcome,
    )
    OrderConfirmScreen(
        state = state,
        onShipTo = { model.shipToAddrSeq = it },
        onPoNumberChange = { poNumber = it },
        onMemoChange = { memo = it },
        onSubmit = {
            if (!sending) scope.launch {
                sending = true
                try {
                    // ShipTo는 사용자가 고른 값을 전송한다.
                    outcome = model.submitOrder(
                        AppModel.OrderOptions(
                            deliveryAddrSeq = model.shipToAddrSeq,
                            poNumber = poNumber,
                            memo = memo,
                        )
                    )
                } finally {
                    sending = false
                }
            }
        },
        onBack = onBack,
        // 결과 화면의 닫기.
        onFinish = { model.finishOrderFlow() },
    )
}

// ── Model → UI 모델 매핑 ──

private fun ItemCategory.toNodeUi() = CategoryNodeUi(categoryID, name)

/**
 * The card keeps only the display fields; stock and cart data go into the quantity row instead.
 */
private fun CatalogItem.toCardUi() = CatalogItemUi(itemSeq, itemID, itemName, unitPrice, isOrderable)

/**
 * Promotion data is looked up only when a model is passed. A met condition gives no text, a shared
 * one names its item count and threshold (three items give "3"), and any other gives the per-item
 * threshold.
 */
private fun CatalogItem.toQtyRow(cart: Cart, model: AppModel? = null): ItemQtyRowUi {
    val line = cart.line(itemSeq)
    val promo = model?.promotion(itemSeq)
    val promoText = promo?.first?.let {
        when {
            it.isMet -> null
            it.isShared -> L.home.promoSharedOnly(it.items.size.toString(), it.threshold.quantityText)
            else -> L.home.promoEachOnly(it.threshold.quantityText)
        }
    }
    // Applied price and line amount are null while the cart has no pricing line for the item, and
    // appliedType and flRemark default to 0. maxQty comes from the cart's violation for the item
    // and is null when there is none.
    return ItemQtyRowUi(
        itemSeq = itemSeq,
        itemID = itemID,
        itemName = itemName,
        packCount = packCount,
        unitPrice = unitPrice,
        isOrderable = isOrderable,
        stockQty = stockQty,
        qty = cart.qty(itemSeq),
        appliedUnitPrice = line?.unitPrice,
        lineAmount = line?.amount,
        appliedType = line?.appliedType ?: 0,
        flRemark = line?.flRemark ?: 0,
        maxQty = cart.violation(itemSeq)?.maxQty,
        promoPrice = promo?.second?.eventPrice,
        promoCondition = promoText,
        promoIsMet = promo?.first?.isMet == true,
    )
}

/** 현재 하위 분류에서 노드에 해당하는 분류를 찾고, 없으면 노드로 새로 만든다. */
private fun AppModel.categoryFor(node: CategoryNodeUi): ItemCategory =
    categoryContents.children.firstOrNull { it.categoryID == node.categoryID }
        ?: ItemCategory(node.categoryID, node.name, "", 0, 0)

/** 스타일 그룹 displayName이 없으면 트리 경로의 분류명으로, 그것도 없으면 스타일 코드로 폴백한다. */
private fun AppModel.styleTitle(style: String): String =
    styleGroups.firstOrNull { it.style.equals(style, ignoreCase = true) }?.displayName
        ?: categoryPath.lastOrNull { it.categoryID.equals(style, ignoreCase = true) }?.name
        ?: style

/** 옵션 seq를 명칭으로 바꾼다. seq가 없으면 미설정, 목록에 없으면 코드 표기. */
fun optionName(options: List<CatalogRepository.NamedOption>, seq: Int?): String =
    if (seq == null) L.common.unset
    else options.firstOrNull { it.seq == seq }?.name ?: L.common.codeN(seq)

/** 동기화 상태 UI 모델을 만든다. */
@Composable
private fun syncStatus(model: AppModel): SyncStatusUi {
    // The repository and language are read on each recomposition, but only the effect below reads
    // the sync time.
    val repo = model.repo
    val language = LocalAppLanguage.current
    // 마지막 동기화 시각은 저장소나 단계가 바뀔 때만 다시 읽는다.
    var syncedAt by remember { mutableStateOf<String?>(null) }
    // The time text is refreshed when the repository or stage changes, for example when a sync
    // finishes. A null repository or a failed read gives null. Language is not a key, so a
    // language change takes effect on the next repository or stage change.
    LaunchedEffect(repo, model.stage) {
        syncedAt = runCatching { repo?.lastSyncDescription() }.getOrNull()?.let { localTimeText(it, language) }
    }
    // The failed count is set only for an incomplete sync report; a complete or missing report
    // gives null. Progress pairs map to (first, second).
    return SyncStatusUi(
        customerName = model.customerName,
        isAuthenticated = model.session?.isAuthenticated,
        pricingRefresh = model.pricingRefresh?.let { SyncProgressUi(it.first, it.second) },
        pricingStale = model.pricingStale,
        syncFailedCount = model.syncReport?.takeUnless { it.isComplete }?.failed?.size,
        lastSyncedAtText = syncedAt,
        // 사진 프리페치 진행률
        imagePrefetch = model.imagePrefetch?.let { SyncProgressUi(it.first, it.second) },
    )
}

/** ISO-8601 시각 문자열 → 로케일의 짧은 시간 형식. 파싱 실패 시 원문. */
private fun localTimeText(raw: String, language: String?): String = runCatching {
    // Instant.parse needs an ISO-8601 instant. Any parse or formatting failure returns the raw
    // string unchanged.
    shortTimeText(Date.from(Instant.parse(raw)), language)
}.getOrDefault(raw)
