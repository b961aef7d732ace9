/*
 * Reads the detail lines of order seq from the local store, or an empty list on failure.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.LocalStore
import it.ncloud.b2b.core.OrderDetailLine
import it.ncloud.b2b.core.orderLines

internal suspend fun orderLinesOrEmpty(localStore: LocalStore, seq: Int): List<OrderDetailLine> =
    runCatching { localStore.orderLines(seq) }.getOrDefault(emptyList())
