/*
 * Storage for clusters, looked up by id or by representative body id.
 */
package net.sylerio.toread.storage

interface BodyClusterRepository {
    fun get(id: String): BodyClusterRecord?

    fun findByRepresentativeBodyId(bodyId: String): BodyClusterRecord?

    fun upsert(cluster: BodyClusterRecord)
}
