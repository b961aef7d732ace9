package it.ncloud.b2b

/** Settings view state. */
data class SettingsState(
    val appearance: AppPreferences.Appearance,
    /** `null` = follow system language. */
    val language: String?,
) {
    /**
     * The null entry comes first and stands for following the system language.
     */
    val languageOptions: List<Pair<String?, String>> get() = listOf(null to L.settings.system) + AppPreferences.languages
}
