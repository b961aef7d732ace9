/*
 * Turns Android string resource ids into display text, optionally in a language other than the
 * device's, through one singleton object. attach must run first, because it stores the application
 * context that every lookup and every use call reads. use swaps the shared res field for resources
 * built for a chosen language tag. Every grouped property or function below funnels into text or
 * format, which read res at call time. Nothing is cached, so after use returns, the next read of
 * any property yields the new language, while strings already handed to views keep the old one.
 */
package it.ncloud.b2b

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Message localizer (i18n). All user-facing strings render through here, resolved from the app's
 * string resources, optionally for a language other than the system one. Dynamic values are
 * filled in via args.
 */
object L {
    /**
     * Application context captured by attach. Because it is lateinit, any read before attach has
     * run, including inside use, text or format, throws UninitializedPropertyAccessException
     * rather than returning a default.
     */
    private lateinit var base: Context
    /**
     * Resources that every lookup reads from. attach seeds it with the default resources and use
     * replaces it. One field serves all groups, so a single use call changes the language of the
     * whole object.
     */
    private var res: Resources? = null

    /**
     * Must be called before any string is requested. Calling it again keeps the current language:
     * the context is refreshed, but res is kept if it is already set.
     */
    fun attach(context: Context) {
        // Storing the application context instead of the one passed in means an Activity given by
        // the caller is not kept alive by this long-lived object.
        base = context.applicationContext
        // The null check keeps a language chosen through use from being reset to the device
        // default when attach runs a second time.
        if (res == null) res = base.resources
    }

    /**
     * Switch the resource set for a BCP-47 language tag. A null or empty tag falls back to the
     * base resources.
     */
    fun use(language: String?) {
        // Copies the current base configuration so that only the locale changes; density, screen
        // size, night mode and the other qualifiers carry over into the new resource set.
        val cfg = Configuration(base.resources.configuration)
        // isNullOrEmpty covers both cases in one check, so use(null) and use("") both return to
        // the default resources that follow the device language. A blank tag such as " " is not
        // empty and takes the locale path instead.
        res = if (language.isNullOrEmpty()) base.resources
        else {
            // forLanguageTag parses the BCP-47 tag, so "pt-BR" gives language pt with region BR.
            // Resource lookup then prefers a values-pt-rBR folder, then values-pt, then the
            // default values.
            cfg.setLocale(Locale.forLanguageTag(language))
            // createConfigurationContext builds a separate context with the changed configuration.
            // Only its Resources is kept, so base itself and the rest of the app stay on the
            // device language.
            base.createConfigurationContext(cfg).resources
        }
    }

    /**
     * Plain lookup for a string with no placeholders. If res is null, the base resources are used
     * instead, which give text in the device language.
     */
    private fun text(id: Int): String = (res ?: base.resources).getString(id)
    /**
     * Fills the placeholders of a formatted string resource. Each argument is first turned into a
     * String with toString, so the resource's specifiers must accept strings, such as %s or %1$s;
     * a %d would throw IllegalFormatConversionException. Numbers also lose locale formatting:
     * 1234.5 arrives as "1234.5" in every language, so grouping or currency symbols must already
     * be in the text the caller passes. A missing argument throws MissingFormatArgumentException,
     * and extra ones are ignored.
     */
    private fun format(id: Int, vararg args: Any): String =
        (res ?: base.resources).getString(id, *args.map { it.toString() }.toTypedArray())

    /**
     * Groups are reached as L.tab.home, L.cart.bar(...) and so on. Each property here is a getter
     * rather than a stored value, so every read calls text again and reflects whatever res holds
     * at that moment.
     */
    object tab {
        val home: String get() = text(R.string.tab_home)
        val catalog: String get() = text(R.string.tab_catalog)
        val cart: String get() = text(R.string.tab_cart)
        val orders: String get() = text(R.string.tab_orders)
        val library: String get() = text(R.string.tab_library)
        val more: String get() = text(R.string.tab_more)
    }

    /**
     * Like the tab labels, these are read again on each access, so a screen that keeps the
     * returned String must read it again after use to show a language change.
     */
    object status {
        val online: String get() = text(R.string.status_online)
        val offline: String get() = text(R.string.status_offline)
    }

    // ── Settings ──────────────────────────────────────────────────────
    object settings {
        /**
         * Labels for the settings screen, including the language row. A language change made
         * through use affects only strings read after that call.
         */
        val title: String get() = text(R.string.settings_title)
        val language: String get() = text(R.string.settings_language)
        val languageNote: String get() = text(R.string.settings_language_note)

        val display: String get() = text(R.string.settings_display)
        val appearance: String get() = text(R.string.settings_appearance)
        val system: String get() = text(R.string.settings_system)
        val light: String get() = text(R.string.settings_light)
        val dark: String get() = text(R.string.settings_dark)

        val support: String get() = text(R.string.settings_support)
        val changePassword: String get() = text(R.string.settings_change_password)

        val sync: String get() = text(R.string.settings_sync)
        val clearCache: String get() = text(R.string.settings_clear_cache)
        val unregister: String get() = text(R.string.settings_unregister)
        val unregisterConfirm: String get() = text(R.string.settings_unregister_confirm)
    }

    // ── Library ─────────────────────────────
    object library {
        val title: String get() = text(R.string.library_title)
        /**
         * n goes through toString, so count(12) places "12" into the library_count pattern. The
         * wording does not switch between singular and plural by itself, because getString is used
         * rather than a plurals lookup.
         */
        fun count(n: Any): String = format(R.string.library_count, n)
        val getAll: String get() = text(R.string.library_get_all)
        val offline: String get() = text(R.string.library_offline)
        val getting: String get() = text(R.string.library_getting)
        val failed: String get() = text(R.string.library_failed)
        val remove: String get() = text(R.string.library_remove)
        val tapGet: String get() = text(R.string.library_tap_get)
        val empty: String get() = text(R.string.library_empty)
        val noViewer: String get() = text(R.string.library_no_viewer)
        val emptyHint: String get() = text(R.string.library_empty_hint)

        /**
         * Same pattern as count: pages(1) and pages(5) use one string, so any singular or plural
         * wording has to be written into the resource itself.
         */
        fun pages(n: Any): String = format(R.string.library_pages, n)
    }

    // ── Inventory aging ─────────────────────────────
    object aging {
        val title: String get() = text(R.string.aging_title)
        val current: String get() = text(R.string.aging_current)
        val over90: String get() = text(R.string.aging_over90)
    }

    // ── Statements ─────────────────────────────
    object statement {
        val title: String get() = text(R.string.statement_title)
        val loading: String get() = text(R.string.statement_loading)
        /**
         * d is converted with toString, so a java.util.Date would show in its fixed default form.
         * An already formatted date string gives localized text instead.
         */
        fun offlineCopy(d: Any): String = format(R.string.statement_offline_copy, d)
        val failed: String get() = text(R.string.statement_failed)
        val beginningBalance: String get() = text(R.string.statement_beginning_balance)
        val endingBalance: String get() = text(R.string.statement_ending_balance)
        val noneSaved: String get() = text(R.string.statement_none_saved)

        // Statement line kind.
        val txInvoice: String get() = text(R.string.statement_tx_invoice)
        val txPayment: String get() = text(R.string.statement_tx_payment)
        val txCreditMemo: String get() = text(R.string.statement_tx_credit_memo)
        val txAdjustment: String get() = text(R.string.statement_tx_adjustment)

        val notPdf: String get() = text(R.string.statement_not_pdf)
    }

    // ── Confirm order dialog ──────────────
    object confirm {
        // VALIDATION
        fun incomplete(missing: Any): String = format(R.string.confirm_incomplete, missing)

        // SECTION HEADERS
        val sendNote: String get() = text(R.string.confirm_send_note)
        val memo: String get() = text(R.string.confirm_memo)
        val conditions: String get() = text(R.string.confirm_conditions)
        val result: String get() = text(R.string.confirm_result)
        val shipTo: String get() = text(R.string.confirm_ship_to)
        val shipToHint: String get() = text(R.string.confirm_ship_to_hint)
        val extra: String get() = text(R.string.confirm_extra)
        val final: String get() = text(R.string.confirm_final)

        // QUEUED
        val title: String get() = text(R.string.confirm_title)
        val conditionsNote: String get() = text(R.string.confirm_conditions_note)
        val queuedTitle: String get() = text(R.string.confirm_queued_title)
        /**
         * type fills the confirm_queued pattern via toString. An enum constant shows whatever its
         * toString returns, which by default is its declared name, not a translated label.
         */
        fun queued(type: Any): String = format(R.string.confirm_queued, type)
        val queuedHint: String get() = text(R.string.confirm_queued_hint)

        // SENT
        val sentTitle: String get() = text(R.string.confirm_sent_title)
        /**
         * Counterpart of queued for an order that has been sent; the same rule about type applies,
         * so pass an already localized word.
         */
        fun sent(type: Any): String = format(R.string.confirm_sent, type)
    }

    // ── Common (reusable atoms) ───────────────────────────────────────────
    object common {
        val unset: String get() = text(R.string.common_unset)

        // Code label.
        fun codeN(n: Any): String = format(R.string.common_code_n, n)
        /**
         * Reads action_close, the same resource as action.close, so both always render the same
         * text and editing that resource changes both.
         */
        val close: String get() = text(R.string.action_close)
    }

    // ── Offline ────────
    object offline {
        val title: String get() = text(R.string.offline_title)
        val body: String get() = text(R.string.offline_body)
        /**
         * stockAsOf and stockStale each read their own resource, so a stale stamp can be worded
         * differently from a fresh one while taking the same time argument via toString.
         */
        fun stockAsOf(time: Any): String = format(R.string.offline_stock_as_of, time)
        fun stockStale(time: Any): String = format(R.string.offline_stock_stale, time)
        val stockUnknown: String get() = text(R.string.offline_stock_unknown)
        val ordersLocalOnly: String get() = text(R.string.offline_orders_local_only)
    }

    // ── Cart ────────────────────────────
    object cart {
        val qtyViolations: String get() = text(R.string.cart_qty_violations)
        val qtyViolationNote: String get() = text(R.string.cart_qty_violation_note)

        /**
         * Two placeholders are filled in argument order, itemName first and qty second. A
         * translation that needs them reversed must use positional specifiers such as %2$s and
         * %1$s in the resource instead of changing the call.
         */
        fun qtyViolationLine(itemName: Any, qty: Any): String =
            format(R.string.cart_qty_violation_line, itemName, qty)

        // Cart summary panel
        val subtotal: String get() = text(R.string.cart_subtotal)
        val tax: String get() = text(R.string.cart_tax)
        val total: String get() = text(R.string.cart_total)
        /**
         * Like every function here, lines accepts any value; lines(0) and lines("0") produce
         * identical text because both become "0" before formatting.
         */
        fun lines(n: Any): String = format(R.string.cart_lines, n)

        /**
         * lineCount fills the first placeholder and total the second.
         */
        fun bar(lineCount: Any, total: Any): String = format(R.string.cart_bar, lineCount, total)
        fun quantity(qty: Any): String = format(R.string.cart_quantity, qty)

        // Empty state
        val open: String get() = text(R.string.cart_open)
        val title: String get() = text(R.string.cart_title)
        val empty: String get() = text(R.string.cart_empty)
        val emptyHint: String get() = text(R.string.cart_empty_hint)
        val amounts: String get() = text(R.string.cart_amounts)
        /**
         * Shares action_clear with action.clear, so the cart's clear-all label always shows the
         * same word as the other clear actions.
         */
        val clearAll: String get() = text(R.string.action_clear)
    }

    // ── Cart warnings ────────────────────────────
    object warn {
        fun moqNotMet(moq: Any): String = format(R.string.warn_moq_not_met, moq)
        /**
         * itemName goes first and available second. A Double available of 5.0 shows as "5.0", so
         * callers who want "5" must convert before calling.
         */
        fun insufficientStock(itemName: Any, available: Any): String =
            format(R.string.warn_insufficient_stock, itemName, available)
        fun priceChanged(itemName: Any, price: Any): String =
            format(R.string.warn_price_changed, itemName, price)
    }

    // ── Activation ────────
    object activate {
        val title: String get() = text(R.string.activate_title)
        val subtitle: String get() = text(R.string.activate_subtitle)
        val fieldLoginId: String get() = text(R.string.activate_field_login_id)
        val fieldPassword: String get() = text(R.string.activate_field_password)
        val fieldCompanyCode: String get() = text(R.string.activate_field_company_code)

        val actionScanQr: String get() = text(R.string.activate_action_scan_qr)
        val actionContinue: String get() = text(R.string.activate_action_continue)
        /**
         * displayName fills a single placeholder. The parameter is non-null Any, so a caller with
         * an optional name must supply a fallback value before calling.
         */
        fun confirmCompany(displayName: Any): String =
            format(R.string.activate_confirm_company, displayName)
    }

    object reauth {
        val title: String get() = text(R.string.reauth_title)
        val subtitle: String get() = text(R.string.reauth_subtitle)
    }

    // ── Setup ──────────────────────────────────────────
    object setup {
        val title: String get() = text(R.string.setup_title)

        val checkingCompany: String get() = text(R.string.setup_checking_company)
        /**
         * Not the same resource as error.companyNotApproved: this one takes displayName as its one
         * argument, while the error version is fixed text with no placeholder.
         */
        fun companyNotApproved(displayName: Any): String =
            format(R.string.setup_company_not_approved, displayName)
        val companyCodeRequired: String get() = text(R.string.setup_company_code_required)
        /**
         * url is inserted after toString, so a java.net.URL or Uri prints its full string form,
         * including any query part.
         */
        fun badUrl(url: Any): String = format(R.string.setup_bad_url, url)
        fun companyLookupFailed(reason: Any): String =
            format(R.string.setup_company_lookup_failed, reason)

        val checkingAccount: String get() = text(R.string.setup_checking_account)
        fun customerNotFound(id: Any): String = format(R.string.setup_customer_not_found, id)
        val checkingCustomer: String get() = text(R.string.setup_checking_customer)
        val storeMissing: String get() = text(R.string.setup_store_missing)

        val preparing: String get() = text(R.string.setup_preparing)
        val connecting: String get() = text(R.string.setup_connecting)
        /**
         * done fills the first placeholder and total the second, so images(3, 40) inserts "3" and
         * then "40". No arithmetic is done here, so any percentage or clamping has to happen
         * before the call.
         */
        fun images(done: Any, total: Any): String = format(R.string.setup_images, done, total)
        val syncDone: String get() = text(R.string.setup_sync_done)
        fun syncFailed(reason: Any): String = format(R.string.setup_sync_failed, reason)
        val syncNote: String get() = text(R.string.setup_sync_note)
        val pilotBody: String get() = text(R.string.setup_pilot_body)
        val companySavedAddress: String get() = text(R.string.setup_company_saved_address)
        val pilotNotice: String get() = text(R.string.setup_pilot_notice)

        val failedTitle: String get() = text(R.string.setup_failed_title)
        val resync: String get() = text(R.string.setup_resync)

        val server: String get() = text(R.string.setup_server)
        val serverUrl: String get() = text(R.string.setup_server_url)

        val noName: String get() = text(R.string.setup_no_name)
        /**
         * wh and sh are inserted in that order into setup_scope_note.
         */
        fun scopeNote(wh: Any, sh: Any): String = format(R.string.setup_scope_note, wh, sh)
        val unauthBadge: String get() = text(R.string.setup_unauth_badge)
        fun shiptoTitle(name: Any): String = format(R.string.setup_shipto_title, name)
        val shiptoNote: String get() = text(R.string.setup_shipto_note)
        val noItems: String get() = text(R.string.setup_no_items)
        /**
         * These three labels read the activate_field_* resources, so the setup and activation
         * screens always show identical field labels, and renaming one resource changes both.
         */
        val companyCodeLabel: String get() = text(R.string.activate_field_company_code)
        val loginIDLabel: String get() = text(R.string.activate_field_login_id)
        val passwordLabel: String get() = text(R.string.activate_field_password)
    }

    object shipTo {
        /**
         * Alias of action.startHere, since both read action_start_here.
         */
        val startAction: String get() = text(R.string.action_start_here)
    }

    // ── Catalog ─────────────────────────
    object catalog {
        val title: String get() = text(R.string.catalog_title)
        val category: String get() = text(R.string.catalog_category)
        fun subcategories(n: Any): String = format(R.string.catalog_subcategories, n)
        val uncategorized: String get() = text(R.string.catalog_uncategorized)
        val searchHint: String get() = text(R.string.catalog_search_hint)
        /**
         * searchResults and searchResultsMore take the same total but read different resources.
         * Neither compares total against anything, so the caller picks which wording applies.
         */
        fun searchResults(total: Any): String = format(R.string.catalog_search_results, total)
        fun searchResultsMore(total: Any): String = format(R.string.catalog_search_results_more, total)
        val sectionCategories: String get() = text(R.string.catalog_section_categories)
        val sectionItems: String get() = text(R.string.catalog_section_items)
        val categoryHome: String get() = text(R.string.catalog_category_home)
        val categoryEmpty: String get() = text(R.string.catalog_category_empty)
        val pickStyle: String get() = text(R.string.catalog_pick_style)
        /**
         * packOf(12) inserts "12"; no multiplication or unit is added here.
         */
        fun packOf(n: Any): String = format(R.string.catalog_pack_of, n)
        fun items(n: Any): String = format(R.string.catalog_items, n)
        val noPrice: String get() = text(R.string.catalog_no_price)
        val stockNote: String get() = text(R.string.catalog_stock_note)
        fun stock(qty: Any): String = format(R.string.catalog_stock, qty)
        val pickStyleHint: String get() = text(R.string.catalog_pick_style_hint)
        fun styles(n: Any): String = format(R.string.catalog_styles, n)

        // Item detail: image viewer and quantity price tiers.
        val qtyDiscount: String get() = text(R.string.catalog_qty_discount)
        val qtyTier: String get() = text(R.string.catalog_qty_tier)
        fun qtyLimit(min: Any): String = format(R.string.catalog_qty_limit, min)
        fun tierPrice(price: Any): String = format(R.string.catalog_tier_price, price)
        fun roundTo(step: Any): String = format(R.string.catalog_round_to, step)
        /**
         * pct is not scaled or rounded: tierDiscount(0.15) shows "0.15" and tierDiscount(15) shows
         * "15", so pass the value in the form the resource text expects.
         */
        fun tierDiscount(pct: Any): String = format(R.string.catalog_tier_discount, pct)
        val resetZoom: String get() = text(R.string.catalog_reset_zoom)
        fun zoomImage(name: Any): String = format(R.string.catalog_zoom_image, name)
        /**
         * cat fills the first placeholder and item the second.
         */
        fun imageSource(cat: Any, item: Any): String = format(R.string.catalog_image_source, cat, item)
    }

    // ── Home ─────
    object home {
        /**
         * name is inserted via toString, so an empty String leaves that slot blank rather than
         * falling back to another label.
         */
        fun greeting(name: Any): String = format(R.string.home_greeting, name)
        val customer: String get() = text(R.string.home_customer)
        val unauthenticated: String get() = text(R.string.home_unauthenticated)
        val quickActions: String get() = text(R.string.home_quick_actions)
        val newOrder: String get() = text(R.string.home_new_order)
        val scanOrder: String get() = text(R.string.home_scan_order)
        val whatNext: String get() = text(R.string.home_what_next)
        val promotions: String get() = text(R.string.home_promotions)
        fun pendingOrders(n: Any): String = format(R.string.home_pending_orders, n)

        // "Continue Order" card for an in-progress order.
        fun continueOrder(name: Any, count: Any): String = format(R.string.home_continue_order, name, count)
        val cartInProgress: String get() = text(R.string.home_cart_in_progress)
        fun cartLines(n: Any): String = format(R.string.home_cart_lines, n)

        // Recent orders section.
        val recentOrders: String get() = text(R.string.home_recent_orders)
        val seeAllOrders: String get() = text(R.string.home_see_all_orders)
        val noOrdersYet: String get() = text(R.string.home_no_orders_yet)

        // "New arrivals" card.
        val newArrivals: String get() = text(R.string.home_new_arrivals)
        val browseCatalog: String get() = text(R.string.home_browse_catalog)
        fun newArrivalsSince(date: Any): String = format(R.string.home_new_arrivals_since, date)
        /**
         * newArrivalsSince and newArrivalsDate both take one date via toString but read different
         * resources, so the same date can be phrased two ways.
         */
        fun newArrivalsDate(date: Any): String = format(R.string.home_new_arrivals_date, date)
        val browseLibrary: String get() = text(R.string.home_browse_library)
        val status: String get() = text(R.string.home_status)
        fun syncedAt(time: Any): String = format(R.string.home_synced_at, time)
        val discardAndNew: String get() = text(R.string.home_discard_and_new)
        val discardConfirm: String get() = text(R.string.home_discard_confirm)
        val promoApplied: String get() = text(R.string.home_promo_applied)
        fun promoRemaining(amount: Any): String = format(R.string.home_promo_remaining, amount)
        /**
         * pct goes first and threshold second, so promoProgress(40, "$500") fills "40" and then
         * "$500". A literal percent sign in that resource must be written as %% for getString to
         * format it.
         */
        fun promoProgress(pct: Any, threshold: Any): String = format(R.string.home_promo_progress, pct, threshold)
        fun promoEach(paid: Any, free: Any): String = format(R.string.home_promo_each, paid, free)
        /**
         * Three placeholders are filled in order: paid, free, then prefix. If the resource
         * contains more than three specifiers, formatting throws MissingFormatArgumentException.
         */
        fun promoShared(paid: Any, free: Any, prefix: Any): String = format(R.string.home_promo_shared, paid, free, prefix)
        fun promoWillBe(amount: Any): String = format(R.string.home_promo_will_be, amount)
        fun promoEachOnly(n: Any): String = format(R.string.home_promo_each_only, n)
        fun promoSharedOnly(itemCount: Any, threshold: Any): String = format(R.string.home_promo_shared_only, itemCount, threshold)

        /**
         * done then total, so pricingRefreshing(12, 80) inserts "12" and "80". It has the same
         * two-value shape as setup.images and sync.progress, but each reads its own resource.
         */
        fun pricingRefreshing(done: Any, total: Any): String = format(R.string.home_pricing_refreshing, done, total)

        val pricingStale: String get() = text(R.string.home_pricing_stale)
        val promoSearch: String get() = text(R.string.home_promo_search)
    }

    // ── More ───────────────────────
    object more {
        // Account section labels.
        val shipTo: String get() = text(R.string.more_ship_to)
        val shipMethod: String get() = text(R.string.more_ship_method)
        val loginId: String get() = text(R.string.more_login_id)
        val signOut: String get() = text(R.string.more_sign_out)
        val signOutNote: String get() = text(R.string.more_sign_out_note)
        val account: String get() = text(R.string.more_account)
        val data: String get() = text(R.string.more_data)
        val terms: String get() = text(R.string.more_terms)
        val imageCache: String get() = text(R.string.more_image_cache)
        /**
         * Same more_clear_image_cache resource that action.clearImageCache reads, so both labels
         * always match.
         */
        val clearImageCache: String get() = text(R.string.more_clear_image_cache)
    }

    object auth {
        /**
         * Reads more_sign_out, so it always matches more.signOut.
         */
        val signOut: String get() = text(R.string.more_sign_out)
    }

    // ── Unified action labels (actions that recur on multiple screens) ──────
    object action {
        val viewPdf: String get() = text(R.string.action_view_pdf)
        val email: String get() = text(R.string.action_email)
        val share: String get() = text(R.string.action_share)
        val add: String get() = text(R.string.action_add)
        val change: String get() = text(R.string.action_change)
        val delete: String get() = text(R.string.action_delete)
        val clear: String get() = text(R.string.action_clear)
        val confirm: String get() = text(R.string.action_confirm)
        val cancel: String get() = text(R.string.action_cancel)
        val close: String get() = text(R.string.action_close)
        val done: String get() = text(R.string.action_done)
        val save: String get() = text(R.string.action_save)
        val signIn: String get() = text(R.string.action_sign_in)
        val startHere: String get() = text(R.string.action_start_here)
        val backToSetup: String get() = text(R.string.action_back_to_setup)
        val reviewOrder: String get() = text(R.string.action_review_order)
        val sendOrder: String get() = text(R.string.action_send_order)
        val refresh: String get() = text(R.string.action_refresh)
        val syncNow: String get() = text(R.string.action_sync_now)
        val retry: String get() = text(R.string.action_retry)
        val clearImageCache: String get() = text(R.string.more_clear_image_cache)

        // Qty stepper (− / +).
        val decrease: String get() = text(R.string.action_decrease)
        val increase: String get() = text(R.string.action_increase)
    }

    // ── Sync — phase strings, the progress meter, and the last-synced line ───────────────
    object sync {
        val initialTitle: String get() = text(R.string.sync_initial_title)
        val initialSubtitle: String get() = text(R.string.sync_initial_subtitle)
        val actionNow: String get() = text(R.string.sync_action_now)
        val actionRetry: String get() = text(R.string.sync_action_retry)
        fun lastSynced(time: Any): String = format(R.string.sync_last_synced, time)
        /**
         * progress(7, 20) inserts "7" and then "20"; no ratio is computed here.
         */
        fun progress(done: Any, total: Any): String = format(R.string.sync_progress, done, total)
    }

    // QR scan.
    object scan {
        val title: String get() = text(R.string.scan_title)
        val aim: String get() = text(R.string.scan_aim)
        val aimHint: String get() = text(R.string.scan_aim_hint)

        val cameraUnavailable: String get() = text(R.string.scan_camera_unavailable)
        val cameraDenied: String get() = text(R.string.scan_camera_denied)
        val manualHint: String get() = text(R.string.scan_manual_hint)
        fun addedCount(n: Any): String = format(R.string.scan_added_count, n)

        // Line origin labels.
        val sourceBarcode: String get() = text(R.string.scan_source_barcode)
        val sourceItemId: String get() = text(R.string.scan_source_item_id)

        fun cart(n: Any): String = format(R.string.scan_cart, n)
        /**
         * code is inserted after toString, so a scanned code that was parsed into a number loses
         * its leading zeros, with "00123" showing as "123"; pass the raw String to keep them.
         */
        fun notFound(code: Any): String = format(R.string.scan_not_found, code)
        fun notOrderable(code: Any): String = format(R.string.scan_not_orderable, code)
        /**
         * entryAdd reuses action_add and entryPlaceholder reuses scan_manual_hint, so they always
         * match action.add and manualHint respectively.
         */
        val entryAdd: String get() = text(R.string.action_add)
        val entryPlaceholder: String get() = text(R.string.scan_manual_hint)
    }

    // ── Orders tab ───────────────────────────────────────────
    object orders {
        val title: String get() = text(R.string.orders_title)
        val none: String get() = text(R.string.orders_none)
        val unsent: String get() = text(R.string.orders_unsent)

        val statusSection: String get() = text(R.string.orders_status_section)
        val statusFailed: String get() = text(R.string.orders_status_failed)
        val statusDraft: String get() = text(R.string.orders_status_draft)
        val statusUnconfirmed: String get() = text(R.string.orders_status_unconfirmed)
        val statusQueued: String get() = text(R.string.orders_status_queued)
        val statusConfirmed: String get() = text(R.string.orders_status_confirmed)
        fun notSent(n: Any): String = format(R.string.orders_not_sent, n)
        val checkFailed: String get() = text(R.string.orders_check_failed)
        fun itemsShort(n: Any): String = format(R.string.orders_items_short, n)
        val reorder: String get() = text(R.string.orders_reorder)
        val reorderNote: String get() = text(R.string.orders_reorder_note)
        fun reorderConfirm(n: Any): String = format(R.string.orders_reorder_confirm, n)
        fun reorderDone(n: Any): String = format(R.string.orders_reorder_done, n)
        fun reorderSkipped(n: Any): String = format(R.string.orders_reorder_skipped, n)
        val reorderNone: String get() = text(R.string.orders_reorder_none)
        val serverSource: String get() = text(R.string.orders_server_source)
        val localSource: String get() = text(R.string.orders_local_source)
        val otherDevice: String get() = text(R.string.orders_other_device)

        fun count(n: Any): String = format(R.string.orders_count, n)
        fun items(n: Any): String = format(R.string.orders_items, n)
        fun eventTag(name: Any): String = format(R.string.orders_event_tag, name)
        fun ambiguous(n: Any): String = format(R.string.orders_ambiguous, n)
        fun thumbs(n: Any): String = format(R.string.orders_thumbs, n)

        // Per-field order / invoice labels.
        val orderNo: String get() = text(R.string.orders_order_no)
        val orderDate: String get() = text(R.string.orders_order_date)
        val poNo: String get() = text(R.string.orders_po_no)
        val period: String get() = text(R.string.orders_period)
        val invoice: String get() = text(R.string.orders_invoice)
        val invoiceAmount: String get() = text(R.string.orders_invoice_amount)
        val invoiceIssued: String get() = text(R.string.orders_invoice_issued)
        fun fromInvoice(number: Any): String = format(R.string.orders_from_invoice, number)

        // Order detail view.
        val loading: String get() = text(R.string.orders_loading)
        val noneHint: String get() = text(R.string.orders_none_hint)
        fun lineN(n: Any): String = format(R.string.orders_line_n, n)
        val lineTotal: String get() = text(R.string.orders_line_total)
        val invoiceNone: String get() = text(R.string.orders_invoice_none)
        val guessed: String get() = text(R.string.orders_guessed)
        val detailFailed: String get() = text(R.string.orders_detail_failed)
        val noItemInfo: String get() = text(R.string.orders_no_item_info)
        val serverNoItems: String get() = text(R.string.orders_server_no_items)
    }

    // ── Order composer ───────────────────────────────
    object order {
        val title: String get() = text(R.string.order_title)

        val statusSent: String get() = text(R.string.order_status_sent)
        val statusDraft: String get() = text(R.string.order_status_draft)
        val statusQueued: String get() = text(R.string.order_status_queued)
        val statusRejected: String get() = text(R.string.order_status_rejected)
        val statusConfirmed: String get() = text(R.string.order_status_confirmed)
        val fieldPoNumber: String get() = text(R.string.order_field_po_number)
        val fieldShipTo: String get() = text(R.string.order_field_ship_to)
        val fieldTerms: String get() = text(R.string.order_field_terms)
        /**
         * pendingBadge(3) yields the order_pending_badge pattern with "3". Counts are not capped,
         * so 1200 shows as "1200".
         */
        fun pendingBadge(n: Any): String = format(R.string.order_pending_badge, n)
        val queued: String get() = text(R.string.order_queued)
        fun submitted(time: Any): String = format(R.string.order_submitted, time)
        val actionReorder: String get() = text(R.string.order_action_reorder)
        val actionSubmit: String get() = text(R.string.order_action_submit)
    }

    // ── Payment ──────────────────────────────────────────────────────────
    object payment {
        val title: String get() = text(R.string.payment_title)
        val chooseMethod: String get() = text(R.string.payment_choose_method)
        val methodCard: String get() = text(R.string.payment_method_card)
        val methodAch: String get() = text(R.string.payment_method_ach)
        val methodCheck: String get() = text(R.string.payment_method_check)
        val methodTap: String get() = text(R.string.payment_method_tap)
        val tapNotReady: String get() = text(R.string.payment_tap_not_ready)
        val tapDeviceOk: String get() = text(R.string.payment_tap_device_ok)
        /**
         * reason goes through toString, so a Throwable shows its class name followed by its
         * message; pass the message text if only the message should appear.
         */
        fun tapDeviceNo(reason: Any): String = format(R.string.payment_tap_device_no, reason)
        val tapCheck: String get() = text(R.string.payment_tap_check)
        val payInvoice: String get() = text(R.string.payment_pay_invoice)
        val alreadyPaid: String get() = text(R.string.payment_already_paid)
        val notPayableHere: String get() = text(R.string.payment_not_payable_here)
        val notPayableShort: String get() = text(R.string.payment_not_payable_short)
        val unavailable: String get() = text(R.string.payment_unavailable)
        val failedToStart: String get() = text(R.string.payment_failed_to_start)
        val testMode: String get() = text(R.string.payment_test_mode)

        /**
         * amount should already be formatted: a BigDecimal of 12.50 prints "12.50", a Double 12.5
         * prints "12.5", and neither gains a currency symbol here.
         */
        fun amountDue(amount: Any): String = format(R.string.payment_amount_due, amount)

        val tapNotice: String get() = text(R.string.payment_tap_notice)
        val tapNeedsLocation: String get() = text(R.string.payment_tap_needs_location)
        val tapHold: String get() = text(R.string.payment_tap_hold)
        val achNotice: String get() = text(R.string.payment_ach_notice)

        // Check capture.
        val checkTitle: String get() = text(R.string.payment_check_title)
        val checkNotice: String get() = text(R.string.payment_check_notice)
        val checkTake: String get() = text(R.string.payment_check_take)
        val checkRetake: String get() = text(R.string.payment_check_retake)
        val checkChoose: String get() = text(R.string.payment_check_choose)
        val checkFront: String get() = text(R.string.payment_check_front)
        val checkBack: String get() = text(R.string.payment_check_back)
        val checkAddFront: String get() = text(R.string.payment_check_add_front)
        val checkAddBack: String get() = text(R.string.payment_check_add_back)
        val checkBothRequired: String get() = text(R.string.payment_check_both_required)
        val checkBadFile: String get() = text(R.string.payment_check_bad_file)
        val checkBackFailed: String get() = text(R.string.payment_check_back_failed)
        val checkInvoiceMissing: String get() = text(R.string.payment_check_invoice_missing)
        val checkUnsure: String get() = text(R.string.payment_check_unsure)
        val checkSend: String get() = text(R.string.payment_check_send)
        val checkSentImage: String get() = text(R.string.payment_check_sent_image)
        val checkFailed: String get() = text(R.string.payment_check_failed)
        val settled: String get() = text(R.string.payment_settled)
        val done: String get() = text(R.string.payment_done)

        // Payment history and status labels.
        val history: String get() = text(R.string.payment_history)
        val none: String get() = text(R.string.payment_none)
        val statusPending: String get() = text(R.string.payment_status_pending)
        val statusPaid: String get() = text(R.string.payment_status_paid)
        val statusFailed: String get() = text(R.string.payment_status_failed)
        val statusRefunded: String get() = text(R.string.payment_status_refunded)
        val statusCheckSent: String get() = text(R.string.payment_status_check_sent)
    }

    // ── Free-account mode ─────────────────
    object free {
        val label: String get() = text(R.string.free_label)
        val sheetTitle: String get() = text(R.string.free_sheet_title)
        val actionChoose: String get() = text(R.string.free_action_choose)
        fun itemLimit(n: Any): String = format(R.string.free_item_limit, n)
        /**
         * itemEnabled fills the first placeholder and limit the second, so banner(3, 10) inserts
         * "3" and then "10".
         */
        fun banner(itemEnabled: Any, limit: Any): String = format(R.string.free_banner, itemEnabled, limit)
        val revoked: String get() = text(R.string.free_revoked)
        fun remaining(count: Any): String = format(R.string.free_remaining, count)
    }

    // ── Invoice ─────────
    object invoice {
        val title: String get() = text(R.string.invoice_title)
        val unpaidOnly: String get() = text(R.string.invoice_unpaid_only)
    }

    // ── Invoices tab ─────────────────────────────
    object invoices {
        val title: String get() = text(R.string.invoices_title)
        val none: String get() = text(R.string.invoices_none)
        val nothingDue: String get() = text(R.string.invoices_nothing_due)
        val dueSection: String get() = text(R.string.invoices_due_section)
        fun dueSummary(total: Any, count: Any): String = format(R.string.invoices_due_summary, total, count)
        val pastSection: String get() = text(R.string.invoices_past_section)
        /**
         * allPaid, dueNow and past are aliases of nothingDue, dueSection and pastSection. They
         * read the same resources, so each pair always returns identical text.
         */
        val allPaid: String get() = text(R.string.invoices_nothing_due)
        val dueNow: String get() = text(R.string.invoices_due_section)
        val past: String get() = text(R.string.invoices_past_section)
    }

    // ── Errors ────────────────────────────────
    object error {
        /**
         * Fixed messages with no placeholders, so a reason or code can only be shown through a
         * formatted string such as setup.companyLookupFailed.
         */
        val networkOffline: String get() = text(R.string.error_network_offline)
        val networkBlocked: String get() = text(R.string.error_network_blocked)
        val invalidCredentials: String get() = text(R.string.error_invalid_credentials)
        val badRequest: String get() = text(R.string.error_bad_request)
        val accountLocked: String get() = text(R.string.error_account_locked)
        val deviceRevoked: String get() = text(R.string.error_device_revoked)

        val unauthorized: String get() = text(R.string.error_unauthorized)

        val companyNotProvisioned: String get() = text(R.string.error_company_not_provisioned)
        val companyNotApproved: String get() = text(R.string.error_company_not_approved)
        val companySuspended: String get() = text(R.string.error_company_suspended)

        val upgradeRequired: String get() = text(R.string.error_upgrade_required)

        val forbiddenScope: String get() = text(R.string.error_forbidden_scope)

        val rateLimited: String get() = text(R.string.error_rate_limited)
        val companyNotOpened: String get() = text(R.string.error_company_not_opened)
        val internalError: String get() = text(R.string.error_internal_error)
    }

}
