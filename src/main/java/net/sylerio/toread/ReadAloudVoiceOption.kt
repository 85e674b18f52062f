/*
 * One selectable voice with its label, locale tag and whether it needs network.
 */
package net.sylerio.toread

data class ReadAloudVoiceOption(
    val id: String,
    val label: String,
    val localeTag: String,
    val networkRequired: Boolean,
)
