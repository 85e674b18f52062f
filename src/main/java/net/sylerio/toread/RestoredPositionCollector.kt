package net.sylerio.toread

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Passes positions on only after the saved position has been restored.
internal class RestoredPositionCollector(
    private val downstream: FlowCollector<ReadingPosition>,
    private val restored: MutableState<Boolean>,
) : FlowCollector<ReadingPosition> {
    override suspend fun emit(value: ReadingPosition) {
        // Positions that arrive while restored is false are dropped, not queued for later.
        if (restored.value) {
            downstream.emit(value)
        }
    }
}
