/*
 * Suspends while delegating a one-page scroll to pageScrollByPage with -1, passing along the
 * per-item line metrics map.
 */
package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun scrollOnePageBackward(
    listState: LazyListState,
    textLineMetricsByItem: SnapshotStateMap<Int, TextLineMetrics>,
) {
    listState.pageScrollByPage(-1, textLineMetricsByItem)
}
