package it.ncloud.b2b

import android.text.format.Formatter
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test
import stubs.StubServer

/** The pricing refresh after an incomplete sync, and the thumbnail prefetch after a sync. */
class AfterSyncTest : AppTest() {
    @Test fun afterSync() {
        // The company table fails on the server: the sync is incomplete, so its pricing domains are pulled again.
        reseed { it.getJSONObject("tables").getJSONArray("Company").getJSONObject(0).remove("Seq") }
        signIn()
        waitTag("home.banner")
        compose.waitUntil(30_000) { model.lastSyncedAt != null }
        tag("home.list").performScrollToNode(hasText(L.home.syncedAt(""), substring = true))

        // The emptied image cache holds every active item's thumbnail after "Sync now".
        tag("tab.more").performClick()
        tag("more.list").performScrollToNode(hasTestTag("more.clearImageCache"))
        tag("more.clearImageCache").performClick()
        waitText(Formatter.formatFileSize(compose.activity, 0))
        compose.onNodeWithText(L.action.syncNow).performClick()
        compose.waitUntil(60_000) { model.stage == AppModel.Stage.Ready && model.imagePrefetch == null }
        tag("tab.library").performClick()
        tag("tab.more").performClick()
        tag("more.list").performScrollToNode(hasTestTag("more.clearImageCache"))
        waitText(Formatter.formatFileSize(compose.activity, (1..7).sumOf { StubServer.image(it, 160, 160, "jpg").size.toLong() }))
    }
}
