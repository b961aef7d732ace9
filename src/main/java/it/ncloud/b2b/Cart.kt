package it.ncloud.b2b

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.ncloud.b2b.core.CatalogItem
import it.ncloud.b2b.core.OrderLine
import it.ncloud.b2b.core.PricingOutput
import it.ncloud.b2b.core.Violation

/**
 * 장바구니 상태 저장소. 엔트리 목록과 최근 pricing 응답을 Compose 상태로 보관한다.
 * 엔트리는 `item.itemSeq`를 키로 식별한다.
 */
class Cart {
    /** 추가된 순서로 나열된 엔트리. 변경 시 새 리스트로 교체된다. */
    var entries: List<Entry> by mutableStateOf(emptyList())
        private set

    /** 최근 pricing 응답. 아직 없거나 카트를 비운 뒤에는 null. */
    var pricing: PricingOutput? by mutableStateOf(null)

    val isEmpty: Boolean get() = entries.isEmpty()
    val lineCount: Int get() = entries.size
    /**
     * Sums quantities across entries, whereas lineCount counts distinct items.
     */
    val totalQty: Int get() = entries.sumOf { it.qty }

    fun qty(itemSeq: Int): Int = entries.firstOrNull { it.item.itemSeq == itemSeq }?.qty ?: 0

    /** [item]에 대한 수량을 [qty]로 설정한다. `qty <= 0`은 기존 entry를 제거한다. */
    fun set(qty: Int, item: CatalogItem) {
        val i = entries.indexOfFirst { it.item.itemSeq == item.itemSeq }
        // Assign a new list rather than mutating, so the Compose state sees the change; at most
        // one entry per itemSeq.
        entries = when {
            i >= 0 && qty <= 0 -> entries.filterIndexed { idx, _ -> idx != i }
            // Keeps the entry's position and its original item object; only qty changes.
            i >= 0 -> entries.toMutableList().also { it[i] = it[i].copy(qty = qty) }
            qty > 0 -> entries + Entry(item = item, qty = qty)
            else -> entries
        }
    }

    /** 전체 아이템과 pricing을 비운다. */
    fun removeAll() {
        entries = emptyList()
        // Cleared together so line() and violation() never report results for removed entries.
        pricing = null
    }

    /**
     * 최근 pricing 응답에서 [itemSeq]에 대한 OrderLine을 조회한다.
     * pricing이 없거나 해당 라인이 없으면 null.
     */
    fun line(itemSeq: Int): OrderLine? =
        pricing?.lines?.firstOrNull { it.itemSeq == itemSeq }

    /**
     * 최근 pricing 응답에서 [itemSeq]에 대한 Violation을 조회한다.
     * pricing이 없거나 해당 위반이 없으면 null.
     */
    fun violation(itemSeq: Int): Violation? =
        pricing?.violations?.firstOrNull { it.itemSeq == itemSeq }

    /** 카트 엔트리. `(item, qty)` 쌍이며 [id]는 `item.itemSeq`다. */
    data class Entry(val item: CatalogItem, val qty: Int) {
        val id: Int get() = item.itemSeq
    }
}
