package it.ncloud.b2b

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalLayoutDirection

class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        // This runs on every onCreate, including recreation, against the same retained view model.
        model.start()
        setContent {
            // A new revision restarts the whole content tree
            key(prefs.revision) {
                // A null forceDark follows the system dark setting; any other value overrides it.
                val dark = prefs.appearance.forceDark ?: isSystemInDarkTheme()
                // Layout direction and language come from the same preference, so they always
                // match.
                CompositionLocalProvider(
                    LocalLayoutDirection provides layoutDirectionFor(prefs.language),
                    LocalAppLanguage provides prefs.language,
                ) {
                    B2BTheme(dark = dark) {
                        AppRoot(model = model, prefs = prefs)
                    }
                }
            }
        }
    }
}
