package it.ncloud.b2b

import androidx.compose.runtime.Composable

/** Lambda receiver that hosts the banners of the home tab. */
internal class MainTabsBanners(private val model: AppModel) {
    @Composable
    fun Content() {
        // This is the same call the HOME branch passes as its extraContent.
        HomeBanners(model)
    }
}
