/*
 * Holds a bookmark's optional title, selected text and progress, along with its update time.
 */
package net.sylerio.toread

data class BookmarkInfo(
    val title: String?,
    val selectedText: String?,
    val progress: Double?,
    val updatedAt: Long,
)
