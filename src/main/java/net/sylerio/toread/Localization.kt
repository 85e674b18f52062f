/*
 * Chooses the UI language and its string table. A tag set in selectedAppLocaleTag replaces the
 * platform tags, and Russian wins if any tag's primary subtag is "ru", else English.
 * selectedAppLocaleTag is Compose state, so composables reading strings recompose when it changes.
 */
package net.sylerio.toread

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

val availableAppLanguages: List<AppLanguage> = AppLanguage.entries

var selectedAppLocaleTag by mutableStateOf<String?>(null)

val appLanguage: AppLanguage
    get() = if (effectiveAppLocaleTags().any { it.isRussianLanguageTag() }) {
        AppLanguage.Russian
    } else {
        AppLanguage.English
    }

val strings: AppStrings
    get() = when (appLanguage) {
        AppLanguage.English -> EnglishStrings
        AppLanguage.Russian -> RussianStrings
    }

private fun effectiveAppLocaleTags(): List<String> {
    selectedAppLocaleTag?.let { return listOf(it) }
    return platformLocaleTags()
}

private fun String.isRussianLanguageTag(): Boolean =
    substringBefore('-').substringBefore('_').equals("ru", ignoreCase = true)

fun ThemeMode.localizedName(): String =
    when (this) {
        ThemeMode.LIGHT -> strings.themeLight
        ThemeMode.DARK -> strings.themeDark
        ThemeMode.SYSTEM -> strings.themeSystem
    }
