package it.ncloud.b2b

import androidx.compose.runtime.MutableState

/**
 * Clears the image cache, then stores the newly measured cache size
 * in [cacheBytes].
 */
internal class MoreTabCacheClearer(
    private val model: AppModel,
    private val cacheBytes: MutableState<Long?>,
) {
    suspend fun clear() {
        model.clearImageCache()
        // The size is read after clearing, so it reflects the emptied cache.
        cacheBytes.value = model.imageCacheBytes()
    }
}
