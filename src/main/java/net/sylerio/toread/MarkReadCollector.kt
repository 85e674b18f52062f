/*
 * Marks the book as read for every emitted value, whatever its content: it sets the local flag
 * first, stores the READ status and, only if storing succeeds, reloads the shown item.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import net.sylerio.toread.storage.BookReadingStatus

internal class MarkReadCollector(
    private val fileId: String,
    private val markedRead: MutableState<Boolean>,
    private val libraryItem: MutableState<LibraryItem?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        markedRead.value = true
        val marked = markLibraryReadingStatus(
            fileId = fileId,
            status = BookReadingStatus.READ,
        )
        if (!marked) {
            return
        }

        val loadedItem = loadLibraryItem(fileId)
        // If reloading returns null, the current item is kept with its status switched to READ.
        libraryItem.value = loadedItem
            ?: libraryItem.value?.copy(readingStatus = BookReadingStatus.READ)
    }
}
