/*
 * Declares storage for reading positions, reached by id or by body cluster; deleting by id gives a
 * Boolean, deleting by cluster an Int.
 */
package net.sylerio.toread.storage

interface ReadingStateRepository {
    fun upsert(state: ReadingStateRecord)
    fun get(id: String): ReadingStateRecord?
    fun getForBodyCluster(bodyClusterId: String): ReadingStateRecord?
    fun delete(id: String): Boolean
    fun deleteForBodyCluster(bodyClusterId: String): Int
}
