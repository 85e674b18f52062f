package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState

/** Saves [listState]'s scroll position, clears the active book, and invokes [onBack]. */
suspend fun saveReadingPositionAndBack(
    fileId: String,
    listState: LazyListState,
    onBack: () -> Unit,
) {
    // Records the first visible item and its pixel offset so reopening can restore the same spot.
    saveLibraryReadingPosition(
        fileId,
        ReadingPosition(
            itemIndex = listState.firstVisibleItemIndex,
            scrollOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
    saveActiveReadingFileId(null)
    onBack()
}
