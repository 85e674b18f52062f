/*
 * Declares note storage: upsert, lookup by id, listing by bookmark or by body cluster, and
 * deletion by id.
 */
package net.sylerio.toread.storage

import java.sql.SQLException

interface NoteRepository {
    @Throws(SQLException::class)
    fun upsert(note: NoteRecord)

    fun get(id: String): NoteRecord?
    fun listForBookmark(bookmarkId: String): List<NoteRecord>
    fun listForBodyCluster(bodyClusterId: String): List<NoteRecord>
    fun delete(id: String): Boolean
}
