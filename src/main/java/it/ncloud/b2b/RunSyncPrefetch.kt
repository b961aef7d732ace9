/*
 * Suspends until the model's prefetchThumbnails call returns, passing back its result.
 */
package it.ncloud.b2b

internal suspend fun runSyncPrefetch(model: AppModel) = model.prefetchThumbnails()
