/*
 * Stores bookmark records in the bookmarks table over one shared JDBC connection, writing each
 * record through positional statement parameters and reading rows back as records. Each operation
 * runs as a single statement, and the anchor's nine columns are written by one shared helper, so
 * their positions must stay in step with the column list.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection

import net.sylerio.toread.storage.BookmarkRecord
import net.sylerio.toread.storage.BookmarkRepository

internal class JdbcBookmarkRepository(private val connection: Connection) : BookmarkRepository {
    override fun upsert(bookmark: BookmarkRecord) {
        // MERGE with KEY(id) updates the row whose id matches or inserts a new one, so upserting
        // the same id twice leaves one row.
        connection.prepareStatement(
            """
            MERGE INTO bookmarks(
                id, body_cluster_id, body_id, anchor_version, canonical_char_offset, canonical_token_offset,
                progress, exact_text, prefix_text, suffix_text, fingerprints_json, format_hints_json,
                title, selected_text_snapshot, color, created_at, updated_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, bookmark.id)
            statement.setString(2, bookmark.bodyClusterId)
            statement.setStringOrNull(3, bookmark.bodyId)
            // the anchor fills parameters 4 through 12
            statement.setAnchor(4, bookmark.anchor)
            // Indexes from 13 onward follow the column list; adding a column inside the anchor
            // block would shift every index from here on.
            statement.setStringOrNull(13, bookmark.title)
            statement.setStringOrNull(14, bookmark.selectedTextSnapshot)
            statement.setStringOrNull(15, bookmark.color)
            statement.setLong(16, bookmark.createdAt)
            statement.setLong(17, bookmark.updatedAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): BookmarkRecord? =
        connection.selectOne("SELECT * FROM bookmarks WHERE id = ?", id) { it.toBookmarkRecord() }

    /**
     * Bookmarks are returned by progress through the body, and creation time breaks ties between
     * bookmarks at the same progress.
     */
    override fun listForBodyCluster(bodyClusterId: String): List<BookmarkRecord> =
        connection.selectMany("SELECT * FROM bookmarks WHERE body_cluster_id = ? ORDER BY progress, created_at", bodyClusterId) { it.toBookmarkRecord() }

    override fun delete(id: String): Boolean = connection.deleteById("bookmarks", id)
}
