/*
 * A note's text pinned to an anchor within a body cluster, optionally linked to a bookmark.
 */
package net.sylerio.toread.storage

data class NoteRecord(
    val id: String,
    val bookmarkId: String? = null,
    val bodyClusterId: String,
    val bodyId: String? = null,
    val anchor: ContentAnchor,
    val text: String,
    val createdAt: Long,
    val updatedAt: Long,
)
