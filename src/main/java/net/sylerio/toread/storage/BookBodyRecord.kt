/*
 * Stored book body; the exact hash is looked up together with canonicalizationVersion.
 */
package net.sylerio.toread.storage

data class BookBodyRecord(
    val id: String,
    val exactTextHash: String,
    val canonicalizationVersion: Int,
    val nearSignature: String? = null,
    val wordCount: Int? = null,
    val language: String? = null,
    val createdAt: Long,
)
