/*
 * File-private pair of an update flag and an optional library item.
 */
package net.sylerio.toread

private data class BookCardRefresh(
    val updated: Boolean,
    val item: LibraryItem?,
)
