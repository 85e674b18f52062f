/*
 * Holds a cover image's raw bytes together with their MIME type.
 */
package net.sylerio.toread.storage.jdbc

internal data class ScannedCover(
    val bytes: ByteArray,
    val mimeType: String,
)
