/*
 * Keeps reading positions in the reading_states table over one shared JDBC connection, using the
 * same merge-by-id write and anchor parameter layout as the bookmark table. Besides lookup and
 * delete by id, it reads and clears states by body cluster, where more than one row may share a
 * cluster id.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection

import net.sylerio.toread.storage.ReadingStateRecord
import net.sylerio.toread.storage.ReadingStateRepository

internal class JdbcReadingStateRepository(private val connection: Connection) : ReadingStateRepository {
    override fun upsert(state: ReadingStateRecord) {
        connection.prepareStatement(
            """
            MERGE INTO reading_states(
                id, body_cluster_id, body_id, anchor_version, canonical_char_offset, canonical_token_offset,
                progress, exact_text, prefix_text, suffix_text, fingerprints_json, format_hints_json, updated_at
            )
            KEY(id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, state.id)
            statement.setString(2, state.bodyClusterId)
            statement.setStringOrNull(3, state.bodyId)
            // the anchor fills parameters 4 through 12
            statement.setAnchor(4, state.anchor)
            // updated_at takes index 13, right after the anchor's last parameter, 12.
            statement.setLong(13, state.updatedAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): ReadingStateRecord? =
        connection.selectOne("SELECT * FROM reading_states WHERE id = ?", id) { it.toReadingStateRecord() }

    /**
     * When several states share a cluster, sorting by updated_at descending puts the most recently
     * updated one first.
     */
    override fun getForBodyCluster(bodyClusterId: String): ReadingStateRecord? =
        connection.selectOne("SELECT * FROM reading_states WHERE body_cluster_id = ? ORDER BY updated_at DESC", bodyClusterId) { it.toReadingStateRecord() }

    /**
     * Returns the number of rows removed, which is zero when the cluster has no state.
     */
    override fun deleteForBodyCluster(bodyClusterId: String): Int =
        connection.prepareStatement("DELETE FROM reading_states WHERE body_cluster_id = ?").use { statement ->
            statement.setString(1, bodyClusterId)
            statement.executeUpdate()
        }

    override fun delete(id: String): Boolean = connection.deleteById("reading_states", id)
}
