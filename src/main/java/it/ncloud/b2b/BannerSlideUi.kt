/*
 * One carousel slide, whose bannerSeq also builds the carousel state's resetKey.
 */
package it.ncloud.b2b

import androidx.compose.ui.graphics.ImageBitmap

internal data class BannerSlideUi(
    val bannerSeq: Int,
    val title: String,
    val image: ImageBitmap,
)
