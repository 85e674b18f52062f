/*
 * Opens a library book in the reader: it loads the book's bytes, parses them as FB2, refreshes the
 * library entry from the parsed book, moves NEW books to READING and records the book as the
 * active one. The result goes to onStateChange as a Reader state. If any of these steps throws, a
 * Library state with an error message goes there instead.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.sylerio.toread.fb2.Fb2Format
import net.sylerio.toread.storage.BookReadingStatus

internal suspend fun openLibraryItem(
    onStateChange: (AppState) -> Unit,
    busy: MutableState<Boolean>,
    item: LibraryItem,
    visibleItems: List<LibraryItem>,
    state: AppState.Library,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    items: MutableState<List<LibraryItem>>,
    searchResults: MutableState<List<LibraryItem>>,
    message: MutableState<String?>,
) {
    busy.value = true
    try {
        onStateChange(
            runCatching {
                val bytes = openLibraryBook(item.fileId)
                    ?: error(strings.bookFileNotAvailable)
                val book = Fb2Format.parse(bytes, item.storageUri ?: item.title)
                // Holds the list with each replacement applied, so the Reader state sees the
                // refreshed entries.
                var visibleUpdated = visibleItems
                refreshLibraryItemFromParsedBook(item.fileId, book)?.let { updated ->
                    items.value = replaceLibraryItem(items.value, updated)
                    searchResults.value = replaceLibraryItem(searchResults.value, updated)
                    visibleUpdated = replaceLibraryItem(visibleUpdated, updated)
                    // The cover is reloaded after the refresh so the cache matches the updated
                    // entry.
                    coverCache[updated.fileId] = loadLibraryItemCover(updated.fileId)
                }
                if (item.readingStatus == BookReadingStatus.NEW) {
                    if (markLibraryReadingStatus(item.fileId, BookReadingStatus.READING)) {
                        // Only runs once the status change has been stored; if the reload returns
                        // null, a local copy set to READING stands in.
                        val updated = loadLibraryItem(item.fileId)
                            ?: item.copy(readingStatus = BookReadingStatus.READING)
                        items.value = replaceLibraryItem(items.value, updated)
                        searchResults.value = replaceLibraryItem(searchResults.value, updated)
                        visibleUpdated = replaceLibraryItem(visibleUpdated, updated)
                    }
                }
                saveActiveReadingFileId(item.fileId)
                AppState.Reader(
                    fileId = item.fileId,
                    book = book,
                    libraryItems = visibleUpdated,
                    scanPath = state.scanPath,
                    message = message.value,
                )
            }.getOrElse {
                // Changes already made to items, searchResults or coverCache before the failure
                // stay in place.
                AppState.Library(visibleItems, state.scanPath, it.message ?: strings.couldNotOpenBook)
            },
        )
    } finally {
        // Runs in finally so busy is cleared even when a step throws.
        busy.value = false
    }
}
