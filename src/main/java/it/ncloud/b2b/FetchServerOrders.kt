package it.ncloud.b2b

import it.ncloud.b2b.core.OrderHistoryAPI

/**
 * Loads the server's orders for the model's current history period.
 */
internal suspend fun fetchServerOrders(api: OrderHistoryAPI, model: AppModel) =
    api.fetch(model.historyPeriod)
