package it.ncloud.b2b

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CompanyDirectory
import it.ncloud.b2b.core.CustomerContext
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.PriceCodeRow
import it.ncloud.b2b.core.StatementAPI
import it.ncloud.b2b.core.TierPriceRow
import java.io.File
import java.net.URI

class AppModel(app: Application) : AndroidViewModel(app) {

    private var store: LocalStore? = null

    internal var customerContext: CustomerContext? = null

    internal var customerProfile: CatalogRepository.CustomerProfile? = null

    private var directoryURL = URI("https://api.directory.example/api/")

    internal lateinit var priceCodes: List<PriceCodeRow>

    internal lateinit var tierPrices: List<TierPriceRow>

    internal lateinit var promotionItems: List<CatalogItem>

    private val settledThisRun: MutableSet<Int>

    private val COMPANY_ACTIVE: Int

    private val cart: Cart

    private suspend fun resolveCompany(): CompanyDirectory.Company? {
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
            // Network-level failures (unreachable, blocked, redirected, malformed) fall back to a
            // saved company; rejections by the directory never do.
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
        // Code and address are required from either source, and each field falls back to the
        // preferences on its own. A failure reading the store counts as no registration.
        val savedCode = registration?.companyCode ?: prefs.lastCompanyCode ?: return null
        val savedName = registration?.companyName ?: prefs.lastCompanyName ?: ""
        val savedURL = registration?.apiBaseURL ?: prefs.lastCompanyAPIURL ?: return null
        // The entered code is trimmed but the saved one is not, so saved whitespace prevents a
        // match.
        if (!savedCode.equals(code, ignoreCase = true)) return null
        val savedBase = runCatching { URI(savedURL) }.getOrNull()
        // An unparsable or relative saved address is rejected rather than used as a base.
        if (savedBase == null || !savedBase.isAbsolute) return null
        syncNote = L.setup.companySavedAddress
        // A saved company is always treated as active, with its remaining fields left empty.
        return CompanyDirectory.Company(
            savedCode, savedName,
            savedBase, "", COMPANY_ACTIVE,
            "")
    }

    /**
     * Forgets the saved company selection without wiping any local data.
     */
    fun changeCompany() {
        // Unlike clearTenantData, this keeps the store, caches and payment state.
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
        // Each step runs on its own so one failure never skips the rest, and screen state is still
        // cleared afterwards.
        runCatching { store?.clearSyncedData() }
        runCatching { store?.clearRegistration() }
        val filesDir = getApplication<Application>().filesDir
        runCatching { StatementAPI.clearCache(filesDir) }
        runCatching { File(filesDir, "Catalogs").deleteRecursively() }
        runCatching { File(getApplication<Application>().cacheDir, "ItemImages").deleteRecursively() }
        runCatching { PaymentGate.reset(getApplication<Application>()) }
        clearTenantScreenState()
    }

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
        // Assigning here also initializes the lateinit lists, so later reads cannot throw.
        priceCodes = emptyList()
        tierPrices = emptyList()
        promotionItems = emptyList()
        newArrivals = emptyList()
        customerContext = null
        customerProfile = null
        cart.removeAll()
        // Pricing is cleared after the items so the emptied cart keeps no stale pricing.
        cart.pricing = null
        lastSubmit = null
        syncReport = null
        pricingRefresh = null
        imagePrefetch = null
        statementFailure = null
        statementStaleSavedAtText = null
    }

    companion object
}
