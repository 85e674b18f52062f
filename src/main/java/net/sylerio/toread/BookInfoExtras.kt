package net.sylerio.toread

/**
 * Bookmarks, notes and the last reading position of a book.
 */
data class BookInfoExtras(
    val bookmarks: List<BookmarkInfo> = emptyList(),
    val notes: List<NoteInfo> = emptyList(),
    val lastReadingPosition: ReadingPosition? = null,
)
