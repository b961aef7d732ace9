/*
 * Runs the sync for these domains, exposing each progress step as an index-to-total pair in
 * pricingRefresh.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.SyncDomain
import it.ncloud.b2b.core.SyncEngine

internal suspend fun AppModel.refreshPricingReport(engine: SyncEngine, domains: List<SyncDomain>): SyncEngine.Report =
    engine.run(domains) { progress ->
        pricingRefresh = progress.index to progress.total
    }
