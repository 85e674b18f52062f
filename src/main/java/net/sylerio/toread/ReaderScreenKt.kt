package net.sylerio.toread

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.storage.BookReadingStatus

internal fun MutableState<Boolean>.getFlag4(): Boolean = value

private fun MutableState<Boolean>.setFlag5(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.isMarkedRead(): Boolean = value

internal fun MutableState<Boolean>.setMarkedRead(value: Boolean) {
    this.value = value
}

internal fun MutableState<LibraryItem?>.libraryItemOf(): LibraryItem? = value

private fun MutableState<Boolean>.getFlag13(): Boolean = value

private fun MutableState<Boolean>.setFlag14(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getFlag16(): Boolean = value

private fun MutableState<Boolean>.setFlag17(value: Boolean) {
    this.value = value
}

/**
 * showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine and the
 * caller does not wait.
 */
internal fun CoroutineScope.showMessage(state: SnackbarHostState, message: String) {
    launch {
        state.showSnackbar(message, duration = SnackbarDuration.Short)
    }
}

/**
 * Saves the status first, then refreshes the cached item and the read flag, and shows the
 * confirmation last, so the UI changes only after a successful save.
 */
private fun CoroutineScope.setReadingStatus(
    fileId: String,
    libraryItem: MutableState<LibraryItem?>,
    markedRead: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    status: BookReadingStatus,
    message: String,
) {
    launch {
        // On failure the cached item and the read flag stay as they were; only the error snackbar
        // is shown.
        if (!markLibraryReadingStatus(fileId, status)) {
            // Launched in the outer scope rather than as a child, so this job can finish without
            // waiting for the snackbar to be dismissed.
            this@setReadingStatus.showMessage(snackbarHostState, strings.couldNotUpdateBook)
            return@launch
        }
        // When the item can't be reloaded, keep the cached one with the new status
        setLibraryItem(libraryItem, loadLibraryItem(fileId) ?: libraryItem.libraryItemOf()?.copy(readingStatus = status))
        // Only READ and NEW change the read flag; TO_READ and NOT_INTERESTED leave it as it was.
        if (status == BookReadingStatus.READ) markedRead.setMarkedRead(true)
        if (status == BookReadingStatus.NEW) markedRead.setMarkedRead(false)
        this@setReadingStatus.showMessage(snackbarHostState, message)
    }
}

@Composable
private fun bookViewTopBarContent(
    book: Fb2Book, onBack: () -> Unit, scope: CoroutineScope, fileId: String, listState: LazyListState,
    onAction: () -> Unit, libraryItem: MutableState<LibraryItem?>, markedRead: MutableState<Boolean>,
    cloudEnabled: Boolean, cloudBusy: Boolean, cloudDownloaded: Boolean, plan: ReaderContentPlan,
    pageState: MutableState<Int>, onPageAction: (Int, Int, Int) -> Unit, onSelect: (String) -> Unit,
    onClose: () -> Unit, snackbarHostState: SnackbarHostState,
) {
    CompactReaderTopBar(
        title = book.title,
        onBack = onBack,
        onAction = { topBarAction0(scope, fileId, listState, onAction) },
        onMarkRead = { scope.setReadingStatus(fileId, libraryItem, markedRead,snackbarHostState,BookReadingStatus.READ, strings.markedAsRead()) },
        onMarkToRead = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,snackbarHostState,BookReadingStatus.TO_READ, strings.markedToRead())
        },
        onMarkNotInterested = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,
                snackbarHostState,
                BookReadingStatus.NOT_INTERESTED,
                strings.markedNotInterested(),
            )
        },
        onRemoveMarks = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,
                snackbarHostState,
                BookReadingStatus.NEW,
                strings.removedMarks(),
            )
        },
        readingStatus = libraryItem.libraryItemOf()?.readingStatus,
        isFavorite = libraryItem.libraryItemOf()?.favorite == true,
        onFavorite = { favorite ->
            topBarAction5(scope, fileId, libraryItem,snackbarHostState,favorite)
        },
        cloudEnabled = cloudEnabled,
        onDownloadCloud = { topBarAction6(scope, fileId, snackbarHostState) },
        cloudBusy = cloudBusy,
        onOpenCloud = { topBarAction7(scope, fileId, snackbarHostState) },
        cloudDownloaded = cloudDownloaded,
        onGoToPage = { topBarAction8(plan,listState, book, pageState) },
        onPageSettings = { topBarAction9(onPageAction, fileId, book, scope, onSelect) },
        onCloseBook = { topBarAction10(scope, fileId, listState, onClose) },
    )
}
