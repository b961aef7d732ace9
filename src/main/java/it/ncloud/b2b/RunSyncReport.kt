/*
 * Runs the engine over all SyncDomain entries, mirroring progress into model.syncProgress.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.SyncDomain
import it.ncloud.b2b.core.SyncEngine

internal suspend fun runSyncReport(engine: SyncEngine, model: AppModel): SyncEngine.Report =
    engine.run(SyncDomain.entries) { progress -> model.syncProgress = progress }
