/*
 * Mirrors scrollOnePageBackward but passes 1 instead of -1 to pageScrollByPage, with the same
 * metrics map.
 */
package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun scrollOnePageForward(
    listState: LazyListState,
    textLineMetricsByItem: SnapshotStateMap<Int, TextLineMetrics>,
) {
    listState.pageScrollByPage(1, textLineMetricsByItem)
}
