/*
 * Attempts to delete one library item, then reports success or failure with a message naming the
 * book's title in either case.
 */
package net.sylerio.toread

internal suspend fun deleteLibraryBook(
    fileId: String,
    title: String,
): LibraryDeleteResult {
    // Any failure while deleting counts as "not deleted"
    val deleted = runCatching {
        deleteLibraryItem(fileId)
    }.getOrDefault(false)
    return LibraryDeleteResult(
        deleted = deleted,
        message = if (deleted) {
            strings.removed(title)
        } else {
            strings.couldNotRemove(title)
        },
    )
}
