/*
 * Fetches paid rows for the model's company and customer, authenticated with its directory API
 * key.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.PaymentsAPI

import java.net.URI

internal suspend fun fetchPaidRows(url: URI, model: AppModel) = PaymentsAPI(url, model.directoryAPIKey)
    .fetch(model.companySeq, model.customerSeq)
