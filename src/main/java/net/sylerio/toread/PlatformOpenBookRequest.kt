/*
 * Describes a book to open by its string id and display name, with its raw bytes.
 */
package net.sylerio.toread

data class PlatformOpenBookRequest(
    val id: String,
    val displayName: String,
    val bytes: ByteArray,
)
