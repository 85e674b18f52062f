/*
 * Suspending wrapper that saves the given theme mode by passing it to saveThemeMode.
 */
package net.sylerio.toread

internal suspend fun persistThemeMode(next: ThemeMode) {
    saveThemeMode(next)
}
