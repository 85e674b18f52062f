/*
 * Describes one file in the library with its book details, where it is stored, the user's reading
 * status and favorite flag, related timestamps, and optional cover image bytes with their MIME
 * type.
 */
package net.sylerio.toread

import net.sylerio.toread.storage.BookReadingStatus

data class LibraryItem(
    val fileId: String,
    val bookId: String?,
    val title: String,
    val authors: List<String> = emptyList(),
    val language: String? = null,
    val date: String? = null,
    val format: String?,
    val sizeBytes: Long?,
    val storageUri: String?,
    val lastSeenAt: Long?,
    val readingStatus: BookReadingStatus = BookReadingStatus.NEW,
    val favorite: Boolean = false,
    val lastReadAt: Long? = null,
    val importedAt: Long? = null,
    val coverImage: ByteArray? = null,
    val coverImageMimeType: String? = null
)
