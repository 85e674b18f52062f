/*
 * Bundles an id and a library delete request with a restore callback supplied by the caller.
 */
package net.sylerio.toread

internal data class PendingLibraryDelete(
    val id: Long,
    val request: LibraryDeleteRequest,
    val restore: () -> Unit,
)
