/*
 * Calls the model's prefetchThumbnails and suspends until it finishes.
 */
package it.ncloud.b2b

internal suspend fun startPrefetch(model: AppModel) = model.prefetchThumbnails()
