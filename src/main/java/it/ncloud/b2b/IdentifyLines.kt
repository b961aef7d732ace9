package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.CatalogRepository
import it.ncloud.b2b.core.OrderHistoryAPI
import it.ncloud.b2b.core.getMoneyString

/**
 * Resolves each server line to a catalog item, trying in order:
 *
 * 1. **item_seq** — looked up when positive.
 * 2. **item_id** — looked up among all items when not empty.
 * 3. **price** — the line price is matched against the unit prices of the priced
 *    items in the model's style groups; a single hit is a Guessed match, several
 *    are Ambiguous, none stays Unknown. The price dictionary is built lazily, only
 *    when this step is actually reached.
 */
internal suspend fun identifyLines(
    lines: List<OrderHistoryAPI.ServerLine>,
    model: AppModel,
    repo: CatalogRepository,
): List<ServerLineItem> {
    // Lazy, so style-group items are only loaded if some line fails both the seq and ID lookups.
    // Built at most once per call.
    val moneyGroups: Map<String, List<CatalogItem>> by lazy {
        model.styleGroups.asSequence()
            .flatMap {
                // A style group whose items fail to load adds nothing instead of aborting.
                runCatching { repo.items(it.style, model.today) }
                    .getOrDefault(emptyList())
                    .asSequence()
            }
            .filter { it.hasPrice != 0 }
            .groupBy { getMoneyString(it.unitPrice) }
    }
    return lines.map { line ->
        val item = (if (line.itemSeq > 0) runCatching { repo.item(line.itemSeq, model.today) }.getOrNull() else null)
            ?: (line.itemID.takeIf { it.isNotEmpty() }?.let {
                runCatching { repo.anyItem(it, model.today) }.getOrNull()
            })
        when {
            item != null -> ServerLineItem.Known(item.itemSeq, item.itemID, item.itemName)
            else -> {
                // Prices match by their money string, not the raw value. Two priced items with the
                // same string give Ambiguous(2).
                val matches = moneyGroups[getMoneyString(line.price)] ?: emptyList()
                when (matches.size) {
                    0 -> ServerLineItem.Unknown
                    1 -> with(matches[0]) {
                        ServerLineItem.Guessed(itemSeq, itemID, itemName)
                    }
                    else -> ServerLineItem.Ambiguous(matches.size)
                }
            }
        }
    }
}
