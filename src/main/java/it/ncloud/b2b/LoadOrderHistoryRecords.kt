/*
 * Returns the order history records that buildHistory builds from the local store.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.LocalStore

internal suspend fun AppModel.loadOrderHistoryRecords(localStore: LocalStore): List<OrderRecordUi> = buildHistory(localStore)
