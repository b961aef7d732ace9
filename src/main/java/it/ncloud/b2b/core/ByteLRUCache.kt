/*
 * In-memory byte-array cache that evicts the least recently used key once limit is exceeded.
 */
package it.ncloud.b2b.core

import java.util.LinkedHashMap

/** 항목 수 제한이 있는 바이트 배열 LRU 메모리 캐시. */
internal class ByteLRUCache(limit: Int) {
    private val map = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean =
            size > limit
    }

    /**
     * Even get reorders the access-ordered map, so every method synchronizes.
     */
    @Synchronized fun get(key: String): ByteArray? = map[key]
    @Synchronized fun put(key: String, value: ByteArray) { map[key] = value }
    @Synchronized fun clear() { map.clear() }
}
