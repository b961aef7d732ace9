/*
 * Stores newly loaded catalog, pricing and customer data on the model. It keeps the chosen ship-to
 * address or picks a new one, then calls recalculate so derived state uses the new data.
 */
package it.ncloud.b2b

import it.ncloud.b2b.core.Banner
import it.ncloud.b2b.core.CatalogEntry
import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.CustomerContext
import it.ncloud.b2b.core.PriceCodeRow
import it.ncloud.b2b.core.StyleGroup
import it.ncloud.b2b.core.TierPriceRow

internal suspend fun AppModel.applyCatalog(
    groups: List<StyleGroup>,
    customerList: List<CatalogRepository.CustomerSummary>,
    books: List<CatalogEntry>,
    bannerList: List<Banner>,
    codes: List<PriceCodeRow>,
    tiers: List<TierPriceRow>,
    promos: List<CatalogItem>,
    fresh: List<CatalogItem>,
    context: CustomerContext,
    profile: CatalogRepository.CustomerProfile?,
    ships: List<CatalogRepository.ShipTo>,
) {
    styleGroups = groups
    customers = customerList
    catalogs = books
    banners = bannerList
    priceCodes = codes
    tierPrices = tiers
    promotionItems = promos
    newArrivals = fresh
    customerContext = context
    customerProfile = profile
    shipToOptions = ships
    // A current choice survives only if ships still lists it. Otherwise the profile's address is
    // used if listed, then the first option, then the profile's value even if not listed.
    if (shipToAddrSeq == null || ships.none { it.addrSeq == shipToAddrSeq }) {
        shipToAddrSeq = ships.firstOrNull { it.addrSeq == profile?.shipAddrSeq }?.addrSeq
            ?: ships.firstOrNull()?.addrSeq
            ?: profile?.shipAddrSeq
    }
    recalculate()
}
