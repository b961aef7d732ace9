package it.ncloud.b2b

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language choice SettingsTest does not take: back to the system default. */
@RunWith(RobolectricTestRunner::class)
class LocalizerTest {
    // B2BApp (from the manifest) has attached L before the test runs.
    private val app: B2BApp = ApplicationProvider.getApplicationContext()

    @Test
    fun systemChoiceReturnsToTheDefaultLanguage() {
        val prefs = AppPreferences(app)
        prefs.language = "es"
        assertEquals("Cancelar", L.action.cancel)
        // The system default is English under Robolectric.
        prefs.language = null
        assertEquals("Cancel", L.action.cancel)
    }
}
