/*
 * Wraps a position flow so that each collector receives positions only while the shared restored
 * flag is true. The flag is read on each emission, so positions emitted before restore are dropped
 * rather than buffered.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RestoredPositionFlow(
    private val source: Flow<ReadingPosition>,
    private val restored: MutableState<Boolean>,
) : Flow<ReadingPosition> {
    override suspend fun collect(collector: FlowCollector<ReadingPosition>) {
        source.collect(
            RestoredPositionCollector(
                downstream = collector,
                restored = restored,
            )
        )
    }
}
