/*
 * Composables that fetch an item's image bytes from an ItemImageSource, decode them off the main
 * thread and show them either as a tile or in a full-screen zoom viewer. The source comes from
 * LocalItemImageSource unless a caller passes one. ItemImage walks a list of zoom flags until one
 * yields a bitmap. ItemImageZoom shows a cached thumbnail first and then swaps in the full image.
 * Both keep the decoded Bitmap in state remembered per itemSeq and rely on decodeBitmap returning
 * null so they can fall back. In the viewer, the scale and offset Animatables are shared by the
 * gesture handler, reset and the graphicsLayer that draws them.
 */
package it.ncloud.b2b

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screens with no provider get NoItemImageSource. A static local recomposes the whole subtree when
 * its provided value changes, rather than tracking individual reads.
 */
val LocalItemImageSource = staticCompositionLocalOf<ItemImageSource> { NoItemImageSource }

/**
 * Reactive item image. Shows a progress indicator while loading and a
 * placeholder icon when no image could be loaded. When [loadFull] is null,
 * the full-size variant is tried first only for [square] images, falling back
 * to the thumbnail.
 */
@Composable
fun ItemImage(
    itemSeq: Int,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    square: Boolean = false,
    loadFull: Boolean? = null,
    cornerRadius: Dp = 8.dp,
    contentDescription: String? = null,
    source: ItemImageSource = LocalItemImageSource.current,
) {
    // An explicit loadFull wins over square. For example, square = true with loadFull = null gives
    // useFull = true, while loadFull = false keeps a square tile on the thumbnail only.
    val useFull = loadFull ?: square
    // Keying on itemSeq gives a new item fresh state, so the previous item's bitmap is never shown
    // under the new one.
    val bitmap = remember(itemSeq) { mutableStateOf<Bitmap?>(null) }
    val loadFailed = remember(itemSeq) { mutableStateOf(false) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(itemSeq, useFull, source) {
        // A change to useFull or source keeps the remembered state, so it is cleared here to bring
        // the spinner back during the reload.
        bitmap.value = null
        loadFailed.value = false
        // Each entry is the isZoom flag: when useFull is set, the full-size
        // variant (true) is tried first and the thumbnail (false) is the fallback. Otherwise only
        // the thumbnail is tried.
        val zoomFlags = if (useFull) listOf(true, false) else listOf(false)
        for (isZoom in zoomFlags) {
            // A missing byte array or an undecodable one both move on to the next flag instead of
            // failing the whole load.
            val bytes = source.data(itemSeq, isZoom) ?: continue
            val decoded = decodeBitmap(bytes) ?: continue
            bitmap.value = decoded
            // Leaving the effect here stops the thumbnail fallback from overwriting a full image
            // that has already decoded.
            return@LaunchedEffect
        }
        // This is reached only after every flag has failed, and it switches the spinner to the
        // placeholder icon.
        loadFailed.value = true
    }
    // The caller's modifier is applied first. A square frame takes the full width at a 1:1 ratio
    // and ignores size. Clipping comes before background so the tint follows the rounded corners.
    val frame = modifier
        .then(
            if (square) Modifier.fillMaxWidth().aspectRatio(1f) else Modifier.size(size),
        )
        .clip(RoundedCornerShape(cornerRadius))
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
    Box(
        modifier = frame,
        contentAlignment = Alignment.Center,
    ) {
        val bmp = bitmap.value
        // The ImageBitmap wrapper is rebuilt only when a different Bitmap instance arrives.
        val asset = remember(bmp) { bmp?.asImageBitmap() }
        if (asset != null) {
            Image(
                bitmap = asset,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // With no bitmap there are two states: loading (spinner) or exhausted (icon).
                if (loadFailed.value) {
                    Icon(
                        imageVector = Icons.Filled.Photo,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * Fullscreen dialog showing [ItemImageZoom] as a modal overlay covering the screen.
 */
@Composable
fun ItemImageZoomDialog(
    itemSeq: Int,
    title: String,
    itemName: String,
    onClose: () -> Unit,
    source: ItemImageSource = LocalItemImageSource.current,
) {
    // Without the platform default width, the dialog content can span the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ItemImageZoom(
            itemSeq = itemSeq,
            title = title,
            itemName = itemName,
            onClose = onClose,
            source = source,
        )
    }
}

/**
 * Full-screen zoomable image viewer. Loads the cached thumbnail first, then
 * the full-size image when ready.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemImageZoom(
    itemSeq: Int,
    title: String,
    itemName: String,
    onClose: () -> Unit,
    source: ItemImageSource = LocalItemImageSource.current,
) {
    val bitmap = remember(itemSeq) { mutableStateOf<Bitmap?>(null) }
    // The two loads run in sequence. If the full image fails, the cached thumbnail stays on
    // screen. If neither decodes, the spinner remains.
    LaunchedEffect(itemSeq, source) {
        // First try cached thumb (instant), then full resolution when ready.
        source.cachedData(itemSeq, false)?.let { decodeBitmap(it)?.let { b -> bitmap.value = b } }
        // Requests the full-size variant (isZoom = true). A successful decode replaces the
        // thumbnail in place.
        source.data(itemSeq, true)?.let { decodeBitmap(it)?.let { b -> bitmap.value = b } }
    }
    val scope = rememberCoroutineScope()
    val scale = remember { Animatable(1f) }
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    val minScale = 1f
    val maxScale = 5f

    // Animates zoom and pan back to the initial state.
    fun reset() {
        scope.launch { scale.animateTo(minScale, tween(250)) }
        scope.launch { offsetX.animateTo(0f, tween(250)) }
        scope.launch { offsetY.animateTo(0f, tween(250)) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = title) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { reset() }) {
                        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            val bmp = bitmap.value
            val asset = remember(bmp) { bmp?.asImageBitmap() }
            if (asset != null) {
                // BoxWithConstraints reports these bounds in pixels, after the scaffold's bar
                // padding, and they are handed to the pan logic below.
                val width = constraints.maxWidth.toFloat()
                val height = constraints.maxHeight.toFloat()
                Image(
                    bitmap = asset,
                    contentDescription = itemName.ifBlank { title },
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(itemSeq) {
                            // Besides the toolbar refresh button, a double tap is the other way to
                            // get back to scale 1 with no offset.
                            detectTapGestures(onDoubleTap = { reset() })
                        }
                        .pointerInput(itemSeq) {
                            // Zoom is clamped between minScale and maxScale, and panning keeps the
                            // zoomed image covering the viewport.
                            with(ItemImageZoomGestures(scale, minScale, maxScale, width, height, offsetX, offsetY, scope)) { invoke() }
                        }
                        .graphicsLayer {
                            // Reading the Animatables inside the graphicsLayer block means
                            // animation frames update only the layer, not the whole composition.
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offsetX.value
                            translationY = offsetY.value
                        },
                    contentScale = ContentScale.Fit,
                )
            } else {
                // A white spinner keeps it visible against the black viewer background.
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

/**
 * Null or empty input is rejected before any dispatch. Decoding runs on Dispatchers.Default
 * because it is CPU-bound. decodeByteArray returns null for data it cannot parse, and runCatching
 * also turns anything it throws into null, so callers only ever see a Bitmap or null.
 */
private suspend fun decodeBitmap(bytes: ByteArray?): Bitmap? {
    if (bytes == null || bytes.isEmpty()) return null
    return withContext(Dispatchers.Default) {
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
    }
}
