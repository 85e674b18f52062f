/*
 * Builds a text-layout callback that converts each layout's line metrics and stores them under
 * this item's index, replacing any earlier entry.
 */
package net.sylerio.toread

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextLayoutResult

internal fun recordLineMetrics(
    textLineMetricsByItem: SnapshotStateMap<Int, TextLineMetrics>,
    itemIndex: Int,
): (TextLayoutResult) -> Unit = { result ->
    textLineMetricsByItem[itemIndex] = result.toTextLineMetrics()
}
