/*
 * Stored cluster that names one body as its representative.
 */
package net.sylerio.toread.storage

data class BodyClusterRecord(
    val id: String,
    val representativeBodyId: String,
    val createdAt: Long,
)
