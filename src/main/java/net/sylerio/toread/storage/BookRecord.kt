package net.sylerio.toread.storage

/**
 * One row of the books table; authors are stored as one column. Generated equals compares
 * coverImage by array reference.
 */
data class BookRecord(
    val id: String,
    val title: String? = null,
    val subtitle: String? = null,
    val authors: List<String> = emptyList(),
    val language: String? = null,
    val publishedDate: String? = null,
    val description: String? = null,
    val keywords: String? = null,
    val coverImage: ByteArray? = null,
    val coverImageMimeType: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
