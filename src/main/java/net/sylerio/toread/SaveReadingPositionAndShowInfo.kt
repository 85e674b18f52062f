/*
 * Saves the list's current scroll position, as first visible item index plus offset, and then
 * opens book info. The callback runs only after saving returns.
 */
package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun saveReadingPositionAndShowInfo(
    fileId: String,
    listState: LazyListState,
    onBookInfo: () -> Unit,
) {
    val position = ReadingPosition(
        itemIndex = listState.firstVisibleItemIndex,
        scrollOffset = listState.firstVisibleItemScrollOffset,
    )
    saveLibraryReadingPosition(
        fileId = fileId,
        position = position,
    )
    onBookInfo()
}
