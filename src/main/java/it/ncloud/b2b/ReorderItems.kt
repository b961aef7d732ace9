package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogRepository
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

/** Adds each orderable item to the cart; items that can't be resolved or ordered go to [skipped]. */
internal suspend fun AppModel.reorderItems(pairs: List<Pair<Int, BigDecimal>>, skipped: MutableList<String>, added: Ref.IntRef, repository: CatalogRepository) {
    for ((itemSeq, qty) in pairs) {
        // A lookup failure counts as unresolved, so one bad item doesn't stop the rest.
        val resolved = runCatching { repository.activeItem(itemSeq, today) }.getOrNull()
        // toInt drops any fraction, so 2.5 becomes 2; a quantity below one can't be ordered.
        if (resolved == null || !resolved.isOrderable || qty.toInt() < 1) {
            // Unresolved items are recorded as "#<id>", e.g. "#1042".
            skipped.add(resolved?.itemName ?: "#$itemSeq")
            continue
        }
        setQty(qty.toInt(), resolved)
        added.element++
    }
}
