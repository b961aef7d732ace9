/*
 * Suspends while the model runs refreshPricingData, returning whatever it returns.
 */
package it.ncloud.b2b

internal suspend fun startRefresh(model: AppModel) = model.refreshPricingData()
