/*
 * Describes one imported library file, joining its metadata with reading status, favorite flag and
 * timestamps.
 */
package net.sylerio.toread.storage

/**
 * Only fileId and importedAt are required; the rest default to null, an empty author list, NEW
 * status or not favorite.
 */
data class LibraryFileRecord(
    val fileId: String,
    val bookId: String? = null,
    val title: String? = null,
    val authors: List<String> = emptyList(),
    val language: String? = null,
    val date: String? = null,
    val format: String? = null,
    val sizeBytes: Long? = null,
    val originalFilename: String? = null,
    val storageUri: String? = null,
    val lastSeenAt: Long? = null,
    val readingStatus: BookReadingStatus = BookReadingStatus.NEW,
    val favorite: Boolean = false,
    val lastReadAt: Long? = null,
    val importedAt: Long,
)
