/*
 * Carries the file id and title that deleteLibraryBook takes as parameters.
 */
package net.sylerio.toread

internal data class LibraryDeleteRequest(
    val fileId: String,
    val title: String,
)
