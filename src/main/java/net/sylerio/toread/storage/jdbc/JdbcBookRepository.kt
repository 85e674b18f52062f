/*
 * Maps BookRecord to the books table over the shared connection. upsert writes all twelve columns
 * keyed on id, get and list read whole rows through toBookRecord, getCover reads only the two
 * cover columns, and delete removes a row by id.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.sql.ResultSet

import net.sylerio.toread.storage.BookCoverRecord
import net.sylerio.toread.storage.BookRecord
import net.sylerio.toread.storage.BookRepository

internal class JdbcBookRepository(
    private val connection: Connection,
) : BookRepository {
    /**
     * MERGE replaces every column of an existing row, so a null field in the record clears the
     * stored value. An authors list that is empty or all blank is stored as NULL through toDbList.
     */
    override fun upsert(book: BookRecord) {
        connection.prepareStatement(
            """
            MERGE INTO books(
                id, title, subtitle, authors, language, published_date, description, keywords,
                cover_image, cover_image_mime_type, created_at, updated_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, book.id)
            statement.setStringOrNull(2, book.title)
            statement.setStringOrNull(3, book.subtitle)
            statement.setStringOrNull(4, book.authors.toDbList())
            statement.setStringOrNull(5, book.language)
            statement.setStringOrNull(6, book.publishedDate)
            statement.setStringOrNull(7, book.description)
            statement.setStringOrNull(8, book.keywords)
            statement.setBytesOrNull(9, book.coverImage)
            statement.setStringOrNull(10, book.coverImageMimeType)
            statement.setLong(11, book.createdAt)
            statement.setLong(12, book.updatedAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): BookRecord? =
        connection.selectOne("SELECT * FROM books WHERE id = ?", id, ResultSet::toBookRecord)

    /**
     * Reads only the cover columns, so a call does not load the other text columns.
     */
    override fun getCover(id: String): BookCoverRecord? =
        connection.prepareStatement(
            "SELECT cover_image, cover_image_mime_type FROM books WHERE id = ?",
        ).use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { rs ->
                if (rs.next()) {
                    // A book without a cover returns null, the same as a missing book, so callers
                    // cannot tell these two cases apart.
                    val image = rs.getBytes("cover_image") ?: return@use null
                    BookCoverRecord(
                        image = image,
                        mimeType = rs.getString("cover_image_mime_type"),
                    )
                } else {
                    null
                }
            }
        }

    /**
     * Sorted newest update first; offset counts rows skipped, so limit 20 and offset 40 return
     * rows 41 to 60 of that order. Rows with equal updated_at have no fixed order between pages.
     */
    override fun list(limit: Int, offset: Int): List<BookRecord> =
        connection.prepareStatement(
            "SELECT * FROM books ORDER BY updated_at DESC LIMIT ? OFFSET ?",
        ).use { statement ->
            statement.setInt(1, limit)
            statement.setInt(2, offset)
            statement.executeQuery().use { rs -> rs.mapRows(ResultSet::toBookRecord) }
        }

    /**
     * Returns false when no row had that id. A book still referenced by book_files.book_id makes
     * the delete fail on the foreign key and throw SQLException.
     */
    override fun delete(id: String): Boolean = connection.deleteById("books", id)
}
