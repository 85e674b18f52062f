/*
 * Persists every emitted reading position for one fixed file id, one storage call per emission,
 * with no filtering.
 */
package net.sylerio.toread

import kotlinx.coroutines.flow.FlowCollector

internal class SavePositionCollector(
    private val fileId: String,
) : FlowCollector<ReadingPosition> {
    override suspend fun emit(value: ReadingPosition) {
        saveLibraryReadingPosition(
            fileId = fileId,
            position = value,
        )
    }
}
