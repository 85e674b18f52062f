/*
 * Cover image bytes, with a MIME type that may be absent.
 */
package net.sylerio.toread.storage

data class BookCoverRecord(
    val image: ByteArray,
    val mimeType: String?,
)
