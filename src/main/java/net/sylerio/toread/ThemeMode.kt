/*
 * Lists the theme choices, which ThemeMode.next cycles in SYSTEM, LIGHT, DARK order.
 */
package net.sylerio.toread

enum class ThemeMode { LIGHT, DARK, SYSTEM }
