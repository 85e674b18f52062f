package net.sylerio.toread

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import net.sylerio.toread.storage.BookReadingStatus

// Passes on "reached the end" only once, after restore, and not for books queued to read.
internal class UnreadFilterCollector(
    private val downstream: FlowCollector<Boolean>,
    private val restored: MutableState<Boolean>,
    private val markedRead: MutableState<Boolean>,
    private val libraryItem: MutableState<LibraryItem?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Drops false values, values before restore, and anything after the book was marked read.
        if (restored.value && value && !markedRead.value) {
            val item = libraryItem.value
            // A null item still passes; only TO_READ holds the value back.
            if (item?.readingStatus != BookReadingStatus.TO_READ) {
                downstream.emit(value)
            }
        }
    }
}
