/*
 * Reports whether a deletion succeeded, alongside a message to show.
 */
package net.sylerio.toread

internal data class LibraryDeleteResult(
    val deleted: Boolean,
    val message: String,
)
