/*
 * Turns pinch and drag gestures into zoom and pan state for an image view. Each transform event
 * clamps the new scale to the min–max range and clamps the offsets so the scaled image cannot
 * slide past the view's edges. It then snaps the three shared Animatables to those values.
 */
package it.ncloud.b2b

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ItemImageZoomGestures(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val minScale: Float,
    private val maxScale: Float,
    private val viewWidthPx: Float,
    private val viewHeightPx: Float,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val updatedScale = (scale.value * zoom)
                .coerceAtLeast(minScale).coerceAtMost(maxScale)
            // Panning is only applied while zoomed in above the minimum scale
            val clampedPan = if (updatedScale > minScale) pan else Offset.Zero
            // Half the extra size the scaling adds. For example, a 1000px width at scale 2 gives
            // 1000 × 1 / 2 = 500, so the X offset stays within ±500. At scale 1 the limit is 0.
            val maxOffsetX = viewWidthPx * (updatedScale - 1f) / 2f
            val maxOffsetY = viewHeightPx * (updatedScale - 1f) / 2f
            val updatedOffsetX = (offsetX.value + clampedPan.x)
                .coerceAtLeast(-maxOffsetX).coerceAtMost(maxOffsetX)
            val updatedOffsetY = (offsetY.value + clampedPan.y)
                .coerceAtLeast(-maxOffsetY).coerceAtMost(maxOffsetY)
            // The gesture callback is not a suspend lambda, so each suspending snapTo call is
            // launched on coroutineScope. The values jump without animation, so they follow the
            // finger directly.
            coroutineScope.launch { scale.snapTo(updatedScale) }
            coroutineScope.launch { offsetX.snapTo(updatedOffsetX) }
            coroutineScope.launch { offsetY.snapTo(updatedOffsetY) }
        }
    }
}
