package it.ncloud.b2b

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.ncloud.b2b.core.AuthError
import it.ncloud.b2b.core.B2BActivateAuth
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CheckImageAPI
import it.ncloud.b2b.core.CustomerLoginAuth
import it.ncloud.b2b.core.FallbackAuth
import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.PilotAuth
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// AppModel is the view model that handles payment check image uploads, sign-in
// and the steps that follow it.
// Members used here and declared elsewhere in the class:
//   private fun setStage(stage: Stage)
//   val companyCode: String
//   val useBootstrap: Boolean
//   var baseURLText: String
//   var companySeq: Int
//   private val prefs: AppPreferences
//   private val deviceID: String
//   var customerSeq: Int (private set)
//   val loginID: String
//   var password: String
//   val directoryAPIKey: String
//   private val normalizedBaseURL: URI?
//   fun setAuthError(s: String?)
//   private fun setSigningIn(z: Boolean)
//   private fun setSession(session: Session?)
//   private fun setSyncNote(s: String?)
//   fun setSyncProgress(progress: SyncEngine.Progress?)
//   private fun setCompanyName(s: String)
//   private fun setCompanyRemembered(z: Boolean)
//   private fun setPaymentError(s: String?)
//   private suspend fun resolveCompany(): CompanyDirectory.Company?
//   private fun clearTenantData()
//   private suspend fun findCustomerByLogin(): Int?
//   fun runSync()
//   abstract class Stage
class AppModel(
    application: Application,
) : AndroidViewModel(application) {

    companion object

    var repo: CatalogRepository? = null
        private set

    private var store: LocalStore? = null

    val bootstrapURL = URI("https://api.directory.example/api/")

    /** Loads the payment options from the company API in the background. */
    fun loadPaymentOptions() {
        val base = normalizedBaseURL ?: return
        viewModelScope.launch {
            loadPaymentOptionsBody(base)
        }
    }

    /** Uploads the front and back check images for an invoice. True when both
     *  uploads succeeded. */
    suspend fun sendCheckImages(
        front: ByteArray,
        back: ByteArray,
        invoiceSeq: Int,
    ): Boolean {
        val base = normalizedBaseURL
        if (base == null) {
            setPaymentError(L.setup.badUrl(baseURLText))
            return false
        }
        if (invoiceSeq <= 0) {
            setPaymentError(L.payment.checkFailed) // no invoice to attach the images to
            return false
        }
        setPaymentError(null)
        val api = CheckImageAPI(base, directoryAPIKey, companySeq)
        try {
            api.upload(front, invoiceSeq, CheckImageAPI.Side.FRONT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setPaymentError(checkErrorText(e))
            return false
        }
        try {
            api.upload(back, invoiceSeq, CheckImageAPI.Side.BACK)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setPaymentError(L.payment.checkBackFailed)
            return false
        }
        return true
    }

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
            setAuthError(L.setup.storeMissing)
            return
        }

        if (companyCode.isBlank() || loginID.isBlank() || password.isBlank()) return

        setSigningIn(true)
        setAuthError(null)
        setStage(Stage.Syncing)
        setSyncProgress(null)
        setSyncNote(L.setup.checkingAccount)
        viewModelScope.launch {
            val resolved = resolveCompany()
            if (resolved == null) {
                // The typed code does not identify a company.
                setSigningIn(false)
                setStage(Stage.Setup)
                return@launch
            }
            val registration = runCatching { store.registration() }.getOrNull()
            if (!registration?.companyCode.equals(resolved.code, ignoreCase = true)) {
                clearTenantData()
            }

            baseURLText = resolved.apiBaseURL.toString()
            setCompanyName(resolved.name)

            // Remember the company for the next launch.
            prefs.lastCompanyCode = resolved.code
            prefs.lastCompanyName = resolved.name
            prefs.lastCompanyAPIURL = resolved.apiBaseURL.toString()
            setCompanyRemembered(true)

            val base = normalizedBaseURL
            if (base == null) {
                setAuthError(L.setup.badUrl(baseURLText))
                setSigningIn(false)
                setStage(Stage.Setup)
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
                    service = FallbackAuth(
                        B2BActivateAuth(bootstrapURL, companyCode.trim().uppercase(Locale.ROOT), deviceID),
                        service,
                    )
                }
                val sessionResult = withContext(Dispatchers.IO) {
                    service.authenticate(loginID, password)
                }
                setSession(sessionResult)
                companySeq = sessionResult.companySeq
                customerSeq = sessionResult.customerSeq
                sessionResult.apiBaseURL?.let { baseURLText = it }

                if (!sessionResult.isAuthenticated) {
                    setSyncNote(L.setup.checkingCustomer)
                    val discovered = findCustomerByLogin()
                    if (discovered != null) {
                        customerSeq = discovered
                    } else {
                        setAuthError(L.setup.customerNotFound(loginID))
                        setStage(Stage.Setup)
                        setSyncNote(null)
                        setSession(null)
                        return@launch
                    }
                }
                setSyncNote(null)
                runSync()
            } catch (e: Exception) {
                setAuthError(authMessage(e))
                setStage(Stage.Setup)
            } finally {
                setSigningIn(false)
                password = ""
            }
        }
    }

}
