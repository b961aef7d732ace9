package it.ncloud.b2b

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * AndroidViewModel supplies the Application context and survives configuration changes such as
 * rotation.
 */
class AppModel(application: Application) : AndroidViewModel(application) {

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
     * Every field has a default, so OrderOptions() is valid with all three codes null and blank
     * text.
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
        /**
         * Carries the string itemID, whereas Added carries the numeric itemSeq.
         */
        data class NotOrderable(val itemID: String) : ScanOutcome()
    }
}
