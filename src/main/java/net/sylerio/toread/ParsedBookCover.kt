/*
 * Carries cover image bytes with a nullable MIME type; equals compares the array by reference.
 */
package net.sylerio.toread

internal data class ParsedBookCover(
    val bytes: ByteArray,
    val mimeType: String?,
)
