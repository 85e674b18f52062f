/*
 * Reports the JVM default locale's language tag as a one-element list.
 */
package net.sylerio.toread

import java.util.Locale

fun platformLocaleTags(): List<String> =
    listOf(Locale.getDefault().toLanguageTag())
