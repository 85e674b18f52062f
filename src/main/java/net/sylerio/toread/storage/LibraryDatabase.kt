package net.sylerio.toread.storage

/**
 * The repositories of one library; transaction runs block with all their writes committed together.
 */
interface LibraryDatabase : AutoCloseable {
    val books: BookRepository
    val bodies: BookBodyRepository
    val clusters: BodyClusterRepository
    val files: BookFileRepository
    val readingStates: ReadingStateRepository
    val bookmarks: BookmarkRepository
    val notes: NoteRepository

    fun <T> transaction(block: LibraryDatabase.() -> T): T

    override fun close()
}
