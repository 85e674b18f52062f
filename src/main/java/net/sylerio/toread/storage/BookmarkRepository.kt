package net.sylerio.toread.storage

interface BookmarkRepository {
    fun upsert(bookmark: BookmarkRecord)
    fun get(id: String): BookmarkRecord?
    fun listForBodyCluster(bodyClusterId: String): List<BookmarkRecord>
    fun delete(id: String): Boolean
}
