package it.ncloud.b2b

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Si occupa delle preferenze dell'utente e di mantenerle tra le sessioni (codice azienda, lingua, aspetto del tema). Legge/salva su [android.content.SharedPreferences]. */
class AppPreferences(context: Context) {
    /**
     * All values live in one private file under the name held in PREFS.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Read once at construction and held as Compose state, so UI that reads it recomposes on
     * change.
     */
    private var languageState: String? by mutableStateOf(prefs.getString(LANGUAGE_KEY, null))
    private var appearanceState: Appearance by mutableStateOf(
        Appearance.of(prefs.getString(APPEARANCE_KEY, null))
    )

    /**
     * Must follow the languageState initializer, since initializers and init blocks run in
     * declaration order. A null value means the system default.
     */
    init {
        // Apply the stored language choice.
        L.use(languageState)
    }

    /** The last typed company code, persisted across launches (trimmed and upper-cased). */
    var lastCompanyCode: String?
        get() = prefs.getString(COMPANY_CODE_KEY, null)
        set(value) {
            // Example: " ab12 " is stored as "AB12"; a blank input becomes "" and is removed.
            val normalised = value?.trim()?.uppercase()
            prefs.edit().apply {
                // Removing rather than storing "" makes the getter return null for an empty code.
                if (normalised.isNullOrEmpty()) remove(COMPANY_CODE_KEY) else putString(COMPANY_CODE_KEY, normalised)
                apply()
            }
        }

    /** The resolved company's name */
    var lastCompanyName: String?
        get() = prefs.getString(COMPANY_NAME_KEY, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrEmpty()) remove(COMPANY_NAME_KEY) else putString(COMPANY_NAME_KEY, value)
                apply()
            }
        }

    /** The resolved company API url */
    var lastCompanyAPIURL: String?
        get() = prefs.getString(COMPANY_API_URL_KEY, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrEmpty()) remove(COMPANY_API_URL_KEY) else putString(COMPANY_API_URL_KEY, value)
                apply()
            }
        }

    /** Clears the remembered company code, name and API url. */
    fun forgetCompany() {
        // Each setter removes its key when given null.
        lastCompanyCode = null
        lastCompanyName = null
        lastCompanyAPIURL = null
    }

    private var revisionState = mutableIntStateOf(0)

    /** Bumped on each language change. */
    var revision: Int
        get() = revisionState.intValue
        private set(newValue) { revisionState.intValue = newValue }

    /**
     * App Language
     * null = System Default
     */
    var language: String?
        get() = languageState
        set(value) {
            languageState = value
            prefs.edit().apply {
                // Null removes the key, so the next launch reads null and uses the system default.
                if (value == null) remove(LANGUAGE_KEY) else putString(LANGUAGE_KEY, value)
                apply()
            }
            // L switches before the bump, so anything recomposed by the new revision already gets
            // the new strings.
            L.use(value)
            revision++
        }

    /** The user's chosen colour-scheme override (default [Appearance.SYSTEM]). */
    var appearance: Appearance
        get() = appearanceState
        set(value) {
            appearanceState = value
            // Always written, even for SYSTEM, unlike language, which removes its key on null.
            prefs.edit().putString(APPEARANCE_KEY, value.rawValue).apply()
        }

    enum class Appearance(val rawValue: String) {
        SYSTEM("system"),
        LIGHT("light"),
        DARK("dark"),
        ;

        val title: String
            get() = when (this) {
                SYSTEM -> L.settings.system
                LIGHT -> L.settings.light
                DARK -> L.settings.dark
            }

        /**
         * Forces a system scheme when the user picks one (true -> dark, false -> light). Returns null
         * for [SYSTEM]
         */
        val forceDark: Boolean?
            get() = when (this) {
                SYSTEM -> null
                LIGHT -> false
                DARK -> true
            }

        companion object {
            /**
             * A null or unrecognised stored value falls back to SYSTEM instead of failing.
             */
            fun of(raw: String?): Appearance = entries.firstOrNull { it.rawValue == raw } ?: SYSTEM
        }
    }

    /** Reset hook for tests; currently does nothing. */
    fun resetForTesting() {
    }

    companion object {
        private const val PREFS = "b2b.prefs"
        /**
         * These key names are what is already stored on devices; renaming one drops the saved
         * value.
         */
        private const val COMPANY_CODE_KEY = "LastCompanyCode"
        private const val COMPANY_NAME_KEY = "LastCompanyName"
        private const val COMPANY_API_URL_KEY = "LastCompanyAPIURL"
        private const val LANGUAGE_KEY = "AppLanguage"
        private const val APPEARANCE_KEY = "AppAppearance"

        /** The ordered `(language tag, native name)` pairs of the available languages. */
        val languages: List<Pair<String, String>> =
            listOf("en" to "English", "ko" to "한국어", "es" to "Español", "ar" to "العربية")
    }
}
