package net.sylerio.toread.storage

/**
 * Like NoteRecord, bodyId is optional; title, snapshot and color may be absent.
 */
data class BookmarkRecord(
    val id: String,
    val bodyClusterId: String,
    val bodyId: String? = null,
    val anchor: ContentAnchor,
    val title: String? = null,
    val selectedTextSnapshot: String? = null,
    val color: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
