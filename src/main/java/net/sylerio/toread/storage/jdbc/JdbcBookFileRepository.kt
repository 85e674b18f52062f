/*
 * Stores and reads book file rows in the book_files table, joining the books table where a library
 * view needs title, authors and other book fields. Writes use a MERGE keyed on id, so one upsert
 * both inserts and replaces. Files that share a content group are collapsed: markDuplicateFiles
 * points every non-primary row at a chosen primary, and the library listing and search methods run
 * it first so they return only primaries. Status, favorite and last-read changes spread from the
 * given row to every row sharing its non-null body_cluster_id. All calls share the one injected
 * Connection and close each statement they open.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.util.Locale

import net.sylerio.toread.storage.BookFileRecord
import net.sylerio.toread.storage.BookFileRepository
import net.sylerio.toread.storage.BookReadingStatus
import net.sylerio.toread.storage.LibraryFileRecord

/**
 * Holds no state besides the connection, so transaction scope and commit behaviour are whatever
 * the caller set on it.
 */
internal class JdbcBookFileRepository(
    private val connection: Connection,
) : BookFileRepository {
    /**
     * Writes all 21 columns, so an existing row is fully replaced by the record, including
     * duplicate_of_file_id; the parameter indexes must stay in the same order as the column list.
     */
    override fun upsert(file: BookFileRecord) {
        connection.prepareStatement(
            """
            MERGE INTO book_files(
                id, book_id, body_id, body_cluster_id, duplicate_of_file_id, raw_sha256, format,
                mime_type, size_bytes, original_filename, storage_kind, storage_uri, content_object_id,
                last_modified_millis, last_seen_at, reading_status, favorite, last_read_at, imported_at, created_at, updated_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, file.id)
            statement.setStringOrNull(2, file.bookId)
            statement.setStringOrNull(3, file.bodyId)
            statement.setStringOrNull(4, file.bodyClusterId)
            statement.setStringOrNull(5, file.duplicateOfFileId)
            statement.setString(6, file.rawSha256)
            statement.setStringOrNull(7, file.format)
            statement.setStringOrNull(8, file.mimeType)
            statement.setLongOrNull(9, file.sizeBytes)
            statement.setStringOrNull(10, file.originalFilename)
            statement.setString(11, file.storageKind.name)
            statement.setStringOrNull(12, file.storageUri)
            statement.setStringOrNull(13, file.contentObjectId)
            statement.setLongOrNull(14, file.lastModifiedMillis)
            statement.setLongOrNull(15, file.lastSeenAt)
            // Stored as the enum constant name; the SQL below compares against literal names such
            // as 'READING', 'READ', 'NEW' and 'NOT_INTERESTED', so renaming a constant changes
            // query results.
            statement.setString(16, file.readingStatus.name)
            statement.setBoolean(17, file.favorite)
            statement.setLongOrNull(18, file.lastReadAt)
            statement.setLong(19, file.importedAt)
            statement.setLong(20, file.createdAt)
            statement.setLong(21, file.updatedAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): BookFileRecord? =
        connection.selectOne("SELECT * FROM book_files WHERE id = ?", id) { it.toBookFileRecord() }

    /**
     * LEFT JOIN keeps a file whose book_id is null or has no books row, with the book columns
     * null. Unlike the list methods, this does not skip rows marked as duplicates. The aliases
     * must match those in the other library queries because the same row mapper reads them.
     */
    override fun getLibraryFile(id: String): LibraryFileRecord? =
        connection.selectOne(
            """
            SELECT
                f.id AS file_id,
                f.book_id AS book_id,
                b.title AS book_title,
                b.authors AS book_authors,
                b.language AS book_language,
                b.published_date AS book_date,
                f.format AS file_format,
                f.size_bytes AS size_bytes,
                f.original_filename AS original_filename,
                f.storage_uri AS storage_uri,
                f.last_seen_at AS last_seen_at,
                f.reading_status AS reading_status,
                f.favorite AS favorite,
                f.last_read_at AS last_read_at,
                f.imported_at AS imported_at
            FROM book_files f
            LEFT JOIN books b ON b.id = f.book_id
            WHERE f.id = ?
            """.trimIndent(),
            id,
        ) { it.toLibraryFileRecord() }

    override fun findByRawSha256(rawSha256: String): List<BookFileRecord> =
        connection.selectMany("SELECT * FROM book_files WHERE raw_sha256 = ? ORDER BY created_at", rawSha256) { it.toBookFileRecord() }

    /**
     * Matches on file metadata without needing a hash; a row with NULL in any compared column
     * never matches, since equality with NULL is not true. Results come oldest first.
     */
    override fun findByOriginalFilenameSizeAndModified(
        originalFilename: String,
        sizeBytes: Long,
        lastModifiedMillis: Long,
    ): List<BookFileRecord> =
        connection.prepareStatement(
            """
            SELECT * FROM book_files
            WHERE original_filename = ?
              AND size_bytes = ?
              AND last_modified_millis = ?
            ORDER BY created_at
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, originalFilename)
            statement.setLong(2, sizeBytes)
            statement.setLong(3, lastModifiedMillis)
            statement.executeQuery().use { rs ->
                rs.mapRows { it.toBookFileRecord() }
            }
        }

    override fun findByOriginalFilenameSizeAndRawSha256(
        originalFilename: String,
        sizeBytes: Long,
        rawSha256: String,
    ): List<BookFileRecord> =
        connection.prepareStatement(
            """
            SELECT * FROM book_files
            WHERE original_filename = ?
              AND size_bytes = ?
              AND raw_sha256 = ?
            ORDER BY created_at
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, originalFilename)
            statement.setLong(2, sizeBytes)
            statement.setString(3, rawSha256)
            statement.executeQuery().use { rs ->
                rs.mapRows { it.toBookFileRecord() }
            }
        }

    /**
     * Only rows not already marked as duplicates can be returned. The "? IS NOT NULL" guards
     * switch off the cluster and body branches when those arguments are null, while the hash
     * branch always applies. Ordering prefers fb2.zip by format or filename (case-insensitive),
     * then READING, then the latest last_read_at, then latest update, then id. Example: an unread
     * "Book.FB2.ZIP" beats a READING epub because the format key is compared first.
     */
    override fun findPrimaryDuplicateTarget(
        bodyClusterId: String?,
        bodyId: String?,
        rawSha256: String,
    ): BookFileRecord? =
        connection.prepareStatement(
            """
            SELECT * FROM book_files
            WHERE duplicate_of_file_id IS NULL
              AND (
                    (? IS NOT NULL AND body_cluster_id = ?)
                 OR (? IS NOT NULL AND body_id = ?)
                 OR raw_sha256 = ?
              )
            ORDER BY
                CASE
                    WHEN LOWER(COALESCE(format, '')) = 'fb2.zip'
                      OR LOWER(COALESCE(original_filename, '')) LIKE '%.fb2.zip'
                    THEN 0 ELSE 1
                END,
                CASE WHEN reading_status = 'READING' THEN 0 ELSE 1 END,
                last_read_at DESC NULLS LAST,
                updated_at DESC,
                id
            LIMIT 1
            """.trimIndent(),
        ).use { statement ->
            statement.setStringOrNull(1, bodyClusterId)
            // Each nullable key is bound twice, once for its null check and once for the
            // comparison.
            statement.setStringOrNull(2, bodyClusterId)
            statement.setStringOrNull(3, bodyId)
            statement.setStringOrNull(4, bodyId)
            statement.setString(5, rawSha256)
            statement.executeQuery().use { rs ->
                if (rs.next()) rs.toBookFileRecord() else null
            }
        }

    /**
     * Groups unmarked rows by the first non-null of body_cluster_id, body_id, book_id, raw_sha256
     * and id, so a row lacking all the others forms its own group. Within a group the rank-1 row
     * is the primary; every other row gets duplicate_of_file_id set to that primary's id. Example:
     * A (fb2.zip) and B (epub, READING) in one cluster give B.duplicate_of_file_id = A. Rows
     * already marked are left alone. The order clause appears three times here and in
     * findPrimaryDuplicateTarget and must stay identical. Returns the number of rows merged.
     */
    override fun markDuplicateFiles(): Int {
        // One timestamp is shared by every row updated in this pass.
        val now = System.currentTimeMillis()
        return connection.prepareStatement(
            """
            MERGE INTO book_files(id, duplicate_of_file_id, updated_at)
            KEY(id)
            SELECT id, primary_file_id, ?
            FROM (
                SELECT
                    id,
                    FIRST_VALUE(id) OVER (
                        PARTITION BY COALESCE(body_cluster_id, body_id, book_id, raw_sha256, id)
                        ORDER BY
                            CASE
                                WHEN LOWER(COALESCE(format, '')) = 'fb2.zip'
                                  OR LOWER(COALESCE(original_filename, '')) LIKE '%.fb2.zip'
                                THEN 0 ELSE 1
                            END,
                            CASE WHEN reading_status = 'READING' THEN 0 ELSE 1 END,
                            last_read_at DESC NULLS LAST,
                            updated_at DESC,
                            id
                    ) AS primary_file_id,
                    ROW_NUMBER() OVER (
                        PARTITION BY COALESCE(body_cluster_id, body_id, book_id, raw_sha256, id)
                        ORDER BY
                            CASE
                                WHEN LOWER(COALESCE(format, '')) = 'fb2.zip'
                                  OR LOWER(COALESCE(original_filename, '')) LIKE '%.fb2.zip'
                                THEN 0 ELSE 1
                            END,
                            CASE WHEN reading_status = 'READING' THEN 0 ELSE 1 END,
                            last_read_at DESC NULLS LAST,
                            updated_at DESC,
                            id
                    ) AS duplicate_rank
                FROM book_files
                WHERE duplicate_of_file_id IS NULL
            ) ranked
            WHERE duplicate_rank > 1
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, now)
            statement.executeUpdate()
        }
    }

    /**
     * Runs duplicate marking first, so every listing call may write. READING rows come first,
     * newest last_read_at first; NOT_INTERESTED rows come last; the rest sit between. Within each
     * band, sorting is by lowercased title, falling back to filename and then id when a value is
     * NULL or empty, since NULLIF turns '' into NULL. Example: empty title with filename
     * "Zeta.epub" sorts as "zeta.epub". The final id key keeps the order deterministic for
     * LIMIT/OFFSET paging.
     */
    override fun listLibraryFiles(limit: Int, offset: Int): List<LibraryFileRecord> {
        markDuplicateFiles()
        return connection.prepareStatement(
            """
            SELECT
                f.id AS file_id,
                f.book_id AS book_id,
                b.title AS book_title,
                b.authors AS book_authors,
                b.language AS book_language,
                b.published_date AS book_date,
                f.format AS file_format,
                f.size_bytes AS size_bytes,
                f.original_filename AS original_filename,
                f.storage_uri AS storage_uri,
                f.last_seen_at AS last_seen_at,
                f.reading_status AS reading_status,
                f.favorite AS favorite,
                f.last_read_at AS last_read_at,
                f.imported_at AS imported_at
            FROM book_files f
            LEFT JOIN books b ON b.id = f.book_id
            WHERE f.duplicate_of_file_id IS NULL
            ORDER BY
                CASE
                    WHEN f.reading_status = 'READING' THEN 0
                    WHEN f.reading_status = 'NOT_INTERESTED' THEN 2
                    ELSE 1
                END,
                CASE WHEN f.reading_status = 'READING' THEN f.last_read_at END DESC NULLS LAST,
                LOWER(COALESCE(NULLIF(b.title, ''), NULLIF(f.original_filename, ''), f.id)),
                f.id
            LIMIT ? OFFSET ?
            """.trimIndent(),
        ).use { statement ->
            statement.setInt(1, limit)
            statement.setInt(2, offset)
            statement.executeQuery().use { rs ->
                rs.mapRows { it.toLibraryFileRecord() }
            }
        }
    }

    /**
     * Returns only primaries still in NEW status imported at or after the given millis, newest
     * import first.
     */
    override fun listRecentlyAddedLibraryFiles(sinceImportedAt: Long, limit: Int): List<LibraryFileRecord> {
        markDuplicateFiles()
        return connection.prepareStatement(
            """
            SELECT
                f.id AS file_id,
                f.book_id AS book_id,
                b.title AS book_title,
                b.authors AS book_authors,
                b.language AS book_language,
                b.published_date AS book_date,
                f.format AS file_format,
                f.size_bytes AS size_bytes,
                f.original_filename AS original_filename,
                f.storage_uri AS storage_uri,
                f.last_seen_at AS last_seen_at,
                f.reading_status AS reading_status,
                f.favorite AS favorite,
                f.last_read_at AS last_read_at,
                f.imported_at AS imported_at
            FROM book_files f
            LEFT JOIN books b ON b.id = f.book_id
            WHERE f.duplicate_of_file_id IS NULL
              AND f.reading_status = 'NEW'
              AND f.imported_at >= ?
            ORDER BY f.imported_at DESC, f.id
            LIMIT ?
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, sinceImportedAt)
            statement.setInt(2, limit)
            statement.executeQuery().use { rs ->
                rs.mapRows { it.toLibraryFileRecord() }
            }
        }
    }

    /**
     * Prefixes are trimmed, lowercased with Locale.ROOT, stripped of blanks and deduplicated; if
     * none remain, the method returns at once without querying or marking duplicates. Every
     * primary row is loaded and ranked in memory, and the limit is applied only after the full
     * sort, so the cost grows with library size.
     */
    override fun searchLibraryFiles(prefixes: List<String>, limit: Int): List<LibraryFileRecord> {
        val normalizedPrefixes = prefixes
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalizedPrefixes.isEmpty()) return emptyList()

        markDuplicateFiles()
        val candidates = connection.prepareStatement(
            """
            SELECT
                f.id AS file_id,
                f.book_id AS book_id,
                b.title AS book_title,
                b.authors AS book_authors,
                b.language AS book_language,
                b.published_date AS book_date,
                b.description AS book_description,
                b.keywords AS book_keywords,
                f.format AS file_format,
                f.size_bytes AS size_bytes,
                f.original_filename AS original_filename,
                f.storage_uri AS storage_uri,
                f.last_seen_at AS last_seen_at,
                f.reading_status AS reading_status,
                f.favorite AS favorite,
                f.last_read_at AS last_read_at,
                f.imported_at AS imported_at
            FROM book_files f
            LEFT JOIN books b ON b.id = f.book_id
            WHERE f.duplicate_of_file_id IS NULL
            """.trimIndent(),
        ).use { statement ->
            statement.executeQuery().use { rs ->
                rs.mapRows {
                    // Title falls back to the original filename when the book title is null or
                    // blank; authors become one space-joined string.
                    SearchCandidate(
                        file = it.toLibraryFileRecord(),
                        title = it.getString("book_title")?.takeIf(String::isNotBlank) ?: it.getString("original_filename"),
                        authors = it.getString("book_authors").fromDbList().joinToString(" "),
                        description = it.getString("book_description"),
                        keywords = it.getString("book_keywords"),
                    )
                }
            }
        }

        // Candidates whose searchRank is null are dropped. The rest are sorted by hitCount
        // descending, then hitSpan and firstHit ascending, then lowercased title and fileId as
        // tie-breakers.
        return candidates
            .mapNotNull { candidate -> candidate.searchRank(normalizedPrefixes)?.let { it to candidate.file } }
            .sortedWith(
                compareByDescending<Pair<SearchRank, LibraryFileRecord>> { it.first.hitCount }
                    .thenBy { it.first.hitSpan }
                    .thenBy { it.first.firstHit }
                    .thenBy { it.second.title?.lowercase(Locale.ROOT).orEmpty() }
                    .thenBy { it.second.fileId },
            )
            .take(limit)
            .map { it.second }
    }

    /**
     * Returns raw rows including duplicates, most recently updated first.
     */
    override fun list(limit: Int, offset: Int): List<BookFileRecord> =
        connection.prepareStatement("SELECT * FROM book_files ORDER BY updated_at DESC LIMIT ? OFFSET ?").use { statement ->
            statement.setInt(1, limit)
            statement.setInt(2, offset)
            statement.executeQuery().use { rs ->
                rs.mapRows { it.toBookFileRecord() }
            }
        }

    override fun listForBook(bookId: String): List<BookFileRecord> =
        connection.selectMany("SELECT * FROM book_files WHERE book_id = ? ORDER BY created_at", bookId) { it.toBookFileRecord() }

    /**
     * Updates the given row plus all rows in its body cluster. When the row has no cluster, the
     * subquery yields NULL and only the row itself matches. last_read_at becomes now for READING
     * or READ, is cleared for NEW, and is kept otherwise. Example: A and B share cluster c1;
     * setting A to READ marks both READ with the same last_read_at. Returns false when no row
     * matched the id.
     */
    override fun updateReadingStatus(id: String, status: BookReadingStatus): Boolean {
        val now = System.currentTimeMillis()
        return connection.prepareStatement(
            """
            UPDATE book_files
            SET reading_status = ?,
                last_read_at = CASE
                    WHEN ? IN ('READING', 'READ') THEN ?
                    WHEN ? = 'NEW' THEN NULL
                    ELSE last_read_at
                END,
                updated_at = ?
            WHERE id = ?
               OR body_cluster_id = (SELECT body_cluster_id FROM book_files WHERE id = ? AND body_cluster_id IS NOT NULL)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, status.name)
            // The status name is bound again at positions 2 and 4 for the two CASE tests.
            statement.setString(2, status.name)
            statement.setLong(3, now)
            statement.setString(4, status.name)
            statement.setLong(5, now)
            statement.setString(6, id)
            statement.setString(7, id)
            statement.executeUpdate() > 0
        }
    }

    /**
     * Spreads the favorite flag across the body cluster in the same way as updateReadingStatus.
     */
    override fun updateFavorite(id: String, favorite: Boolean): Boolean {
        val now = System.currentTimeMillis()
        return connection.prepareStatement(
            """
            UPDATE book_files
            SET favorite = ?, updated_at = ?
            WHERE id = ?
               OR body_cluster_id = (SELECT body_cluster_id FROM book_files WHERE id = ? AND body_cluster_id IS NOT NULL)
            """.trimIndent(),
        ).use { statement ->
            statement.setBoolean(1, favorite)
            statement.setLong(2, now)
            statement.setString(3, id)
            statement.setString(4, id)
            statement.executeUpdate() > 0
        }
    }

    /**
     * Uses the caller's timestamp for updated_at as well, not the current clock, and spreads it
     * across the body cluster.
     */
    override fun touchLastReadAt(id: String, lastReadAt: Long): Boolean =
        connection.prepareStatement(
            """
            UPDATE book_files
            SET last_read_at = ?, updated_at = ?
            WHERE id = ?
               OR body_cluster_id = (SELECT body_cluster_id FROM book_files WHERE id = ? AND body_cluster_id IS NOT NULL)
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, lastReadAt)
            statement.setLong(2, lastReadAt)
            statement.setString(3, id)
            statement.setString(4, id)
            statement.executeUpdate() > 0
        }

    /**
     * Unlike the update methods, this does not extend to other rows in the same body cluster.
     */
    override fun delete(id: String): Boolean =
        connection.deleteById("book_files", id)
}
