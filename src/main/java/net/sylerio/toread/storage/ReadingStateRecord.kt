/*
 * A saved reading position: an anchor within a body cluster, stamped with its update time.
 */
package net.sylerio.toread.storage

data class ReadingStateRecord(
    val id: String,
    val bodyClusterId: String,
    val bodyId: String? = null,
    val anchor: ContentAnchor,
    val updatedAt: Long,
)
