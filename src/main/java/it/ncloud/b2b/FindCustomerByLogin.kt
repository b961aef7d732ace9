package it.ncloud.b2b

import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderPadSyncAPI
import it.ncloud.b2b.core.SyncDomain
import it.ncloud.b2b.core.SyncEngine

import java.net.URI

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Syncs the customer domain into [localStore], then looks up the customer
 * matching the model's login ID in the repository; null on any failure.
 */
internal suspend fun findCustomerByLogin(url: URI, model: AppModel, localStore: LocalStore) =
    runCatching {
        // The customer sync runs to completion before the lookup, with a 30-second configured
        // duration.
        SyncEngine(
            OrderPadSyncAPI(
                OrderPadSyncAPI.Configuration(
                    baseURL = url,
                    companySeq = model.companySeq,
                )
            ),
            localStore,
            SyncEngine.Configuration(30.toDuration(DurationUnit.SECONDS)),
        ).run(listOf(SyncDomain.CUSTOMER))
        // Null when the model has no repo or no customer matches; any thrown failure also yields
        // null.
        model.repo?.findCustomer(model.loginID)
    }.getOrNull()
