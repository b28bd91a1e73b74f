/*
 * Theme choices persisted as storedValue strings, restored through fromStoredValue.
 */
package pl.lorveno.kierowca.ui.theme

enum class AppThemeMode(
    val storedValue: String,
) {
    Current("current"),
    Material3("material3"),
    ;

    companion object {
        val Default = Material3

        /**
         * Matching is exact, so null, unknown or differently cased values return Material3.
         */
        fun fromStoredValue(value: String?): AppThemeMode =
            entries.firstOrNull { it.storedValue == value } ?: Default
    }
}
