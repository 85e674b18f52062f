/*
 * Declares the storage contract for book file records: lookups by book, hash, name with size, or
 * id, paged and prefix-searched listings returning LibraryFileRecord, and per-file favorite,
 * status and last-read updates.
 */
package net.sylerio.toread.storage

import java.sql.SQLException

interface BookFileRepository {
    fun listForBook(bookId: String): List<BookFileRecord>

    fun findByRawSha256(rawSha256: String): List<BookFileRecord>

    @Throws(SQLException::class)
    fun findByOriginalFilenameSizeAndRawSha256(
        originalFilename: String,
        sizeBytes: Long,
        rawSha256: String
    ): List<BookFileRecord>

    /**
     * Matches on name and size like the lookup above, but uses modification time instead of the
     * hash.
     */
    @Throws(SQLException::class)
    fun findByOriginalFilenameSizeAndModified(
        originalFilename: String,
        sizeBytes: Long,
        lastModifiedMillis: Long
    ): List<BookFileRecord>

    fun get(id: String): BookFileRecord?

    fun list(limit: Int = 500, offset: Int = 0): List<BookFileRecord>

    fun listRecentlyAddedLibraryFiles(sinceImportedAt: Long, limit: Int = 50): List<LibraryFileRecord>

    fun upsert(file: BookFileRecord)

    @Throws(SQLException::class)
    fun markDuplicateFiles(): Int

    fun updateFavorite(id: String, favorite: Boolean): Boolean

    fun updateReadingStatus(id: String, status: BookReadingStatus): Boolean

    fun touchLastReadAt(id: String, lastReadAt: Long): Boolean

    @Throws(SQLException::class)
    fun findPrimaryDuplicateTarget(bodyClusterId: String?, bodyId: String?, rawSha256: String): BookFileRecord?

    fun delete(id: String): Boolean

    fun listLibraryFiles(limit: Int = 100, offset: Int = 0): List<LibraryFileRecord>

    fun searchLibraryFiles(prefixes: List<String>, limit: Int = 100): List<LibraryFileRecord>

    fun getLibraryFile(id: String): LibraryFileRecord?
}
