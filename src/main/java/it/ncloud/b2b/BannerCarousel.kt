/*
 * Draws the home banner from a BannerCarouselState, reading only its slides, preferMobile flag and
 * resetKey. The slide list sets the pager's page count, resetKey decides when paging starts over,
 * and the dot row follows the pager's current page, so the state must be filled before anything is
 * shown.
 */
package it.ncloud.b2b

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The promo-banner carousel. Swipes between the loaded slides (square when [BannerCarouselState.preferMobile],
 * otherwise 3.2:1), shows page dots when there's more than one, and renders nothing at all if there is no slide.
 */
@Composable
internal fun BannerCarousel(state: BannerCarouselState, modifier: Modifier = Modifier) {
    if (state.slides.isEmpty()) return
    // The remembered pager lives inside this key block, so a new resetKey drops it and paging
    // restarts at page 0 instead of keeping an old index.
    androidx.compose.runtime.key(state.resetKey) {
        // A fresh pager whenever the reset key changes.
        val pagerState = androidx.compose.foundation.pager.rememberPagerState(pageCount = { state.slides.size })
        androidx.compose.foundation.layout.Box(
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(if (state.preferMobile) 1f else 16f / 5f)
                .clip(RoundedCornerShape(12.dp))
                .testTag("home.banner"),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // Pages run from 0 to slides.size minus 1 because the page count lambda reads the same
            // list that is indexed below.
            androidx.compose.foundation.pager.HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val slide = state.slides[page]
                // Crop fills the whole box, trimming the image edges that don't fit the 1:1 or
                // 16:5 frame.
                Image(
                    bitmap = slide.image,
                    // blank titles get no content description
                    contentDescription = slide.title.takeIf { it.isNotBlank() },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // With a single slide there is nothing to swipe to, so no dots are drawn.
            if (state.slides.size > 1) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter).padding(bottom = 8.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top,
                ) {
                    // Each slide gets one dot, and only the current page's dot is fully opaque:
                    // with three slides on page 1, the dots are dim, bright, dim.
                    repeat(state.slides.size) { index ->
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(if (index == pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.45f)),
                        )
                    }
                }
            }
        }
    }
}
