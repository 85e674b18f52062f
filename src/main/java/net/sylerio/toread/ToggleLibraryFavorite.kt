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
    // On failure the in-memory item is left unchanged and only the error message is shown.
    if (!updated) {
        showBookMessage(scope, snackbarHostState, strings.couldNotUpdateBook)
        return
    }
    // Prefers the stored item; if it cannot be loaded, the current copy is reused with only
    // favorite changed.
    val item = loadLibraryItem(fileId)
        ?: readBookLibraryItem(libraryItem)?.copy(favorite = favorite)
    writeBookLibraryItem(libraryItem, item)
    showBookMessage(
        scope = scope,
        snackbarHostState = snackbarHostState,
        message = if (favorite) strings.addedToFavorites() else strings.removedFromFavorites(),
    )
}
