/*
 * Returns the invoices the API reports for the model's current history period.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.OrderHistoryAPI

internal suspend fun fetchInvoices(api: OrderHistoryAPI, model: AppModel) : List<OrderHistoryAPI.ServerInvoice> =
    api.invoices(model.historyPeriod)
