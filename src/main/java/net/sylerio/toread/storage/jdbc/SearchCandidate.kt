/*
 * Pairs a library file record with nullable title, authors, description and keywords text.
 */
package net.sylerio.toread.storage.jdbc

import net.sylerio.toread.storage.LibraryFileRecord

internal data class SearchCandidate(
    val file: LibraryFileRecord,
    val title: String?,
    val authors: String?,
    val description: String?,
    val keywords: String?,
)
