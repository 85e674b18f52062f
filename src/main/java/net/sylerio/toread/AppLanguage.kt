/*
 * Pairs each app language with a locale tag, e.g. English with "en".
 */
package net.sylerio.toread

enum class AppLanguage(val localeTag: String) {
    English("en"),
    Russian("ru"),
}
