/*
 * Sets or clears an item's favorite flag through applyFavorite, passing the list, search and
 * paging states together with a message chosen by the favorite argument.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun toggleFavorite(
    favorite: Boolean,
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
    // The try/finally returns busy to false even when applyFavorite throws or the coroutine is
    // cancelled.
    busy.value = true
    try {
        // true picks the added-to-favorites text and false the removed text; the same value is
        // then passed on to applyFavorite.
        val statusMessage = if (favorite) {
            strings.addedToFavorites(item.title)
        } else {
            strings.removedFromFavorites(item.title)
        }
        applyFavorite(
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
            favorite,
            statusMessage,
        )
    } finally {
        busy.value = false
    }
}
