/*
 * Holds a note's text, a nullable progress value and its update timestamp.
 */
package net.sylerio.toread

data class NoteInfo(
    val text: String,
    val progress: Double?,
    val updatedAt: Long,
)
