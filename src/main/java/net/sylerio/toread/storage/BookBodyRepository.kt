/*
 * Storage for book bodies; only the exact-hash lookup declares SQLException for Java callers.
 */
package net.sylerio.toread.storage

import java.sql.SQLException

interface BookBodyRepository {
    fun get(id: String): BookBodyRecord?

    @Throws(SQLException::class)
    fun findByExactTextHash(
        exactTextHash: String,
        canonicalizationVersion: Int,
    ): BookBodyRecord?

    fun upsert(body: BookBodyRecord)
}
