/*
 * Stores notes in the notes table over one shared JDBC connection, writing each record through
 * positional parameters and reading rows back as NoteRecord values. A note can be listed by its
 * bookmark or by its body cluster. Because bookmark_id sits before the anchor here, the anchor
 * block starts at parameter 5, one later than in the bookmark and reading-state tables.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection

import net.sylerio.toread.storage.NoteRecord
import net.sylerio.toread.storage.NoteRepository

internal class JdbcNoteRepository(private val connection: Connection) : NoteRepository {
    override fun upsert(note: NoteRecord) {
        // MERGE with KEY(id) replaces an existing note with the same id rather than adding a
        // second row.
        connection.prepareStatement(
            """
            MERGE INTO notes(
                id, bookmark_id, body_cluster_id, body_id, anchor_version, canonical_char_offset,
                canonical_token_offset, progress, exact_text, prefix_text, suffix_text, fingerprints_json,
                format_hints_json, text, created_at, updated_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, note.id)
            statement.setStringOrNull(2, note.bookmarkId)
            statement.setString(3, note.bodyClusterId)
            statement.setStringOrNull(4, note.bodyId)
            // the anchor fills parameters 5 through 13
            statement.setAnchor(5, note.anchor)
            // Index 14 follows directly after the anchor's last parameter, 13; the order must
            // match the column list above.
            statement.setString(14, note.text)
            statement.setLong(15, note.createdAt)
            statement.setLong(16, note.updatedAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): NoteRecord? =
        connection.selectOne("SELECT * FROM notes WHERE id = ?", id) { it.toNoteRecord() }

    /**
     * Notes on one bookmark are ordered by creation time only, while the cluster listing below
     * sorts by position in the body first.
     */
    override fun listForBookmark(bookmarkId: String): List<NoteRecord> =
        connection.selectMany("SELECT * FROM notes WHERE bookmark_id = ? ORDER BY created_at", bookmarkId) { it.toNoteRecord() }

    override fun listForBodyCluster(bodyClusterId: String): List<NoteRecord> =
        connection.selectMany("SELECT * FROM notes WHERE body_cluster_id = ? ORDER BY progress, created_at", bodyClusterId) { it.toNoteRecord() }

    override fun delete(id: String): Boolean = connection.deleteById("notes", id)
}
