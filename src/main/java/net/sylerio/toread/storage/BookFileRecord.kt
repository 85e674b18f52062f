/*
 * Holds one book file's identity, raw content hash, storage location and per-file reading state as
 * an immutable value.
 */
package net.sylerio.toread.storage

/**
 * Only id, rawSha256, storageKind, createdAt and updatedAt must be given; importedAt defaults to
 * createdAt, and readingStatus starts as NEW with favorite false.
 */
data class BookFileRecord(
    val id: String,
    val bookId: String? = null,
    val bodyId: String? = null,
    val bodyClusterId: String? = null,
    val duplicateOfFileId: String? = null,
    val rawSha256: String,
    val format: String? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val originalFilename: String? = null,
    val storageKind: BookFileStorageKind,
    val storageUri: String? = null,
    val contentObjectId: String? = null,
    val lastModifiedMillis: Long? = null,
    val lastSeenAt: Long? = null,
    val readingStatus: BookReadingStatus = BookReadingStatus.NEW,
    val favorite: Boolean = false,
    val lastReadAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val importedAt: Long = createdAt,
)
