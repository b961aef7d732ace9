/*
 * Walks the catalog library. Each of entries 1 and 2 starts as tap-to-get. Tapping it downloads
 * the file and starts a view intent through the app's file provider, after which the entry reads
 * offline and gains a share button. Sharing entry 2 starts a chooser, and removing it returns only
 * entry 2 to tap-to-get.
 */
package it.ncloud.b2b

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The catalog library downloads and opens each PDF, shares one and removes one. */
class LibraryTest : AppTest() {
    @Test fun downloadOpenShareRemove() {
        signIn()
        tag("tab.library").performClick()
        for (seq in listOf(1, 2)) {
            waitTag("library.entry.$seq")
            entry(seq).assertTextContains(L.library.tapGet)
            tag("library.entry.$seq").performClick()
            waitTag("library.share.$seq")
            // nextStartedActivity consumes the view intent, so the next pass of the loop reads its
            // own.
            val view = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The file is handed to the viewer through this provider authority.
            assertEquals("it.ncloud.b2b.fileprovider", view.data!!.authority)
            entry(seq).assertTextContains(L.library.offline)
        }
        tag("library.share.2").performClick()
        // peekNextStartedActivity leaves the intent in place for the assertion below.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)

        tag("library.remove.2").performClick()
        // The share button leaving the unmerged tree marks the removal as done.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("library.share.2", true).fetchSemanticsNodes().isEmpty() }
        entry(2).assertTextContains(L.library.tapGet)
        // Entry 1 is untouched by the removal and stays offline.
        entry(1).assertTextContains(L.library.offline)
    }

    private fun entry(seq: Int) = compose.onNodeWithTag("library.entry.$seq")
}
