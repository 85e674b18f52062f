package net.sylerio.toread

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Opens the location of the book's file and reports the result. */
suspend fun viewBookFile(
    fileId: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Both outcomes produce a snackbar; a false result shows the could-not-open-location message.
    val opened = viewLibraryBookFile(fileId)
    scope.showMessage(
        state = snackbarHostState,
        message = if (opened) strings.openedFileLocation() else strings.couldNotOpenFileLocation(),
    )
}
