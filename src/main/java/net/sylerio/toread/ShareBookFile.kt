/*
 * Asks the library to share a book's file, then shows a snackbar saying whether that worked.
 */
package net.sylerio.toread

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Shares the book's file and reports the result. */
suspend fun shareBookFile(
    fileId: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Only a true result gets the success message below.
    val opened = shareLibraryBookFile(fileId)
    scope.showMessage(
        state = snackbarHostState,
        message = if (opened) strings.shareOpened() else strings.couldNotShareBook(),
    )
}
