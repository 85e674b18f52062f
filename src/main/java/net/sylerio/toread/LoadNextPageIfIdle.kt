/*
 * Starts a page load through loadPage, passing every state holder through unchanged, but skips the
 * call entirely while loadingPage is already true.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun loadNextPageIfIdle(
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    items: MutableState<List<LibraryItem>>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    if (!loadingPage.value) {
        loadPage(coverCache, loadingPage, items, nextOffset, endReached, message)
    }
}
