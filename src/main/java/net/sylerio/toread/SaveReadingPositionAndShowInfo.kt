package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun saveReadingPositionAndShowInfo(
    fileId: String,
    listState: LazyListState,
    onBookInfo: () -> Unit,
) {
    val position = ReadingPosition(
        firstVisibleItemIndex = listState.firstVisibleItemIndex,
        firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
    )
    // The save is awaited, so the position is stored before onBookInfo runs.
    saveLibraryReadingPosition(
        fileId = fileId,
        position = position,
    )
    onBookInfo()
}
