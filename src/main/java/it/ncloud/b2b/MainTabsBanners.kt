package it.ncloud.b2b

import androidx.compose.runtime.Composable

/** Lambda receiver that hosts the banners of the home tab. */
internal class MainTabsBanners(private val model: AppModel) {
    @Composable
    fun Content() {
        // The HOME branch passes this as its extraContent.
        HomeBanners(model)
    }
}
