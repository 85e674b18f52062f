/*
 * Wraps a boolean flow so that collectors receive only true values. A value passes only after
 * restore, before the book is marked read, and when the current item is not TO_READ, and a null
 * item also passes. Each check reads the shared states at emission time.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnreadFilterFlow(
    private val source: Flow<Boolean>,
    private val restored: MutableState<Boolean>,
    private val markedRead: MutableState<Boolean>,
    private val libraryItem: MutableState<LibraryItem?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            UnreadFilterCollector(
                downstream = collector,
                restored = restored,
                markedRead = markedRead,
                libraryItem = libraryItem,
            )
        )
    }
}
