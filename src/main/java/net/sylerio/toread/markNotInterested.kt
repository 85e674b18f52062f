/*
 * Sets an item's reading status to NOT_INTERESTED by handing every list, search and paging state
 * to applyReadingStatus along with a localized confirmation message.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.sylerio.toread.storage.BookReadingStatus

suspend fun markNotInterested(
    item: LibraryItem,
    busy: MutableState<Boolean>,
    searchActive: Boolean,
    items: MutableState<List<LibraryItem>>,
    searchResults: MutableState<List<LibraryItem>>,
    recentlyAddedItems: MutableState<List<LibraryItem>>,
    message: MutableState<String?>,
    searching: MutableState<Boolean>,
    searchText: MutableState<String>,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
) {
    // busy is raised before any work, and the finally block lowers it again even if
    // applyReadingStatus throws or the coroutine is cancelled.
    busy.value = true
    try {
        val status = BookReadingStatus.NOT_INTERESTED
        val statusMessage = strings.markedNotInterested(item.title)
        // Arguments are positional, so their order must match applyReadingStatus's parameter list;
        // item, status and message come last.
        applyReadingStatus(
            searchActive,
            items,
            searchResults,
            recentlyAddedItems,
            message,
            searching,
            searchText,
            coverCache,
            loadingPage,
            nextOffset,
            endReached,
            item,
            status,
            statusMessage,
        )
    } finally {
        busy.value = false
    }
}
