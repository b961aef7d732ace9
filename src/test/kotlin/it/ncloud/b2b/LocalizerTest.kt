package it.ncloud.b2b

import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import java.text.Bidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizerTest {
    // B2BApp (from the manifest) has attached L before the test runs.
    private val app: B2BApp = ApplicationProvider.getApplicationContext()

    @Test
    fun languageSettingSwitchesStringsAndArabicIsRightToLeft() {
        val prefs = AppPreferences(app)
        val expected = listOf("en" to "Cancel", "ko" to "취소", "es" to "Cancelar", "ar" to "إلغاء")
        for ((tag, cancel) in expected) {
            prefs.language = tag
            assertEquals(tag, cancel, L.action.cancel)
            assertTrue(tag, L.library.pages(12).contains("12"))
        }
        // Arabic text runs right to left, and the app lets the layout follow it.
        assertFalse(Bidi(L.tab.home, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight())
        assertTrue(app.applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_RTL != 0)
        // Back to the system default (English under Robolectric); the choice survives a restart.
        prefs.language = null
        assertEquals("Cancel", L.action.cancel)
        prefs.language = "ko"
        L.use(null)
        AppPreferences(app)
        assertEquals("취소", L.action.cancel)
    }
}
