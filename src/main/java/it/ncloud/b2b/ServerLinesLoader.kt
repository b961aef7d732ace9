package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.OrderHistoryAPI
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Any failure, in setup or in the request, returns an empty list, indistinguishable from an order
 * without lines. A cancellation is passed on.
 */
internal suspend fun serverLinesLoader(
    baseURL: URI,
    model: AppModel,
    repository: CatalogRepository,
    order: OrderRecordUi,
    serial: Int,
): List<OrderHistoryAPI.ServerLine> =
    try {
        // Built on every call from the model's current company and customer.
        val api = OrderHistoryAPI(
            baseURL,
            model.companySeq,
            model.customerSeq,
            repository.customerID(model.customerSeq),
            repository.profile(model.customerSeq).salesmanSeq,
        )
        // Invoiced orders take their lines from the invoice, the others from the order detail.
        if (order.isInvoiced && order.invoiceNo.isNotEmpty()) api.invoiceDetail(serial) else api.detail(serial)
    } catch (e: CancellationException) { throw e } catch (_: Throwable) { emptyList() }
