/*
 * Holds cover image bytes together with a MIME type that may be null.
 */
package net.sylerio.toread

data class LibraryCover(
    val image: ByteArray,
    val mimeType: String?,
)
