/*
 * Suspends while saving the chosen language's locale tag through saveAppLocaleTag.
 */
package net.sylerio.toread

suspend fun persistLanguage(language: AppLanguage) {
    saveAppLocaleTag(language.localeTag)
}
