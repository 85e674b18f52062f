/*
 * Reads and writes book_bodies rows, each of which is found either by its id or by its exact text
 * hash together with its canonicalization version; all calls use the shared connection.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.sql.ResultSet

import net.sylerio.toread.storage.BookBodyRecord
import net.sylerio.toread.storage.BookBodyRepository

internal class JdbcBookBodyRepository(
    private val connection: Connection,
) : BookBodyRepository {
    /**
     * MERGE is keyed on id only, so a record with a new id but a hash and version pair already
     * stored breaks idx_book_bodies_exact and the statement fails. nearSignature, wordCount and
     * language are bound as NULL when absent.
     */
    override fun upsert(body: BookBodyRecord) {
        connection.prepareStatement(
            """
            MERGE INTO book_bodies(
                id, exact_text_hash, canonicalization_version, near_signature, word_count, language, created_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, body.id)
            statement.setString(2, body.exactTextHash)
            statement.setInt(3, body.canonicalizationVersion)
            statement.setStringOrNull(4, body.nearSignature)
            statement.setIntOrNull(5, body.wordCount)
            statement.setStringOrNull(6, body.language)
            statement.setLong(7, body.createdAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): BookBodyRecord? =
        connection.selectOne("SELECT * FROM book_bodies WHERE id = ?", id, ResultSet::toBookBodyRecord)

    /**
     * Because of the unique index, at most one row matches, so taking the first row loses nothing.
     * A body stored under another canonicalization version is not found.
     */
    override fun findByExactTextHash(
        exactTextHash: String,
        canonicalizationVersion: Int,
    ): BookBodyRecord? =
        connection.prepareStatement(
            "SELECT * FROM book_bodies WHERE exact_text_hash = ? AND canonicalization_version = ?",
        ).use { statement ->
            statement.setString(1, exactTextHash)
            statement.setInt(2, canonicalizationVersion)
            statement.executeQuery().use { rs ->
                if (rs.next()) rs.toBookBodyRecord() else null
            }
        }
}
