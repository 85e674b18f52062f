/*
 * Sets a book's favorite flag in the library, then refreshes the caller's held item and reports
 * the outcome in a snackbar.
 */
package net.sylerio.toread

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Marks or unmarks a library book and refreshes the in-memory [libraryItem] copy. */
suspend fun toggleLibraryFavorite(
    fileId: String,
    favorite: Boolean,
    libraryItem: MutableState<LibraryItem?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val updated = markLibraryFavorite(fileId, favorite)
    // On failure it returns early with an error, leaving the held item untouched.
    if (!updated) {
        scope.showMessage(snackbarHostState, strings.couldNotUpdateBook)
        return
    }
    // Fresh library data wins; if loading gives null, the held item is copied with the new flag,
    // and stays null if none was held.
    val item = loadLibraryItem(fileId)
        ?: libraryItem.libraryItemOf()?.copy(favorite = favorite)
    libraryItem.setBookItem(item)
    scope.showMessage(
        state = snackbarHostState,
        message = if (favorite) strings.addedToFavorites() else strings.removedFromFavorites(),
    )
}
