/*
 * Stores body clusters in body_clusters through the shared connection. upsert inserts or replaces
 * a row by id using MERGE, and both lookups return at most one record.
 */
package net.sylerio.toread.storage.jdbc

import java.sql.Connection
import java.sql.ResultSet

import net.sylerio.toread.storage.BodyClusterRecord
import net.sylerio.toread.storage.BodyClusterRepository

internal class JdbcBodyClusterRepository(
    private val connection: Connection,
) : BodyClusterRepository {
    /**
     * MERGE keyed on id overwrites the representative body and created_at of an existing cluster;
     * the representative body must already exist in book_bodies because of the foreign key.
     */
    override fun upsert(cluster: BodyClusterRecord) {
        connection.prepareStatement(
            """
            MERGE INTO body_clusters(id, representative_body_id, created_at)
            KEY(id) VALUES(?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, cluster.id)
            statement.setString(2, cluster.representativeBodyId)
            statement.setLong(3, cluster.createdAt)
            statement.executeUpdate()
        }
    }

    override fun get(id: String): BodyClusterRecord? =
        connection.selectOne("SELECT * FROM body_clusters WHERE id = ?", id, ResultSet::toBodyClusterRecord)

    /**
     * Several clusters can name the same representative body; ORDER BY created_at with selectOne
     * returns the earliest one.
     */
    override fun findByRepresentativeBodyId(bodyId: String): BodyClusterRecord? =
        connection.selectOne(
            "SELECT * FROM body_clusters WHERE representative_body_id = ? ORDER BY created_at",
            bodyId,
            ResultSet::toBodyClusterRecord,
        )
}
