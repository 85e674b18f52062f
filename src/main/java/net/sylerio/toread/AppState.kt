/*
 * Defines the closed set of screens the app can be in and builds the first state shown at startup
 * or on a return to the library. Startup first finds the scan path. It then tries a book the
 * platform asked to open, and after that the remembered active book. If opening a book fails, it
 * falls back to the library with a message. Every state built here has an empty item list.
 */
package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.fb2.Fb2Format

sealed interface AppState {
    data object LoadingStartup : AppState
    data class Library(
        val items: List<LibraryItem>,
        val scanPath: String,
        val message: String? = null,
    ) : AppState

    data class Scan(
        val items: List<LibraryItem>,
        val scanPath: String,
        val message: String? = null,
    ) : AppState

    data class Reader(
        val fileId: String,
        val book: Fb2Book,
        val libraryItems: List<LibraryItem>,
        val scanPath: String,
        val message: String? = null,
    ) : AppState

    data class BookInfo(
        val fileId: String,
        val book: Fb2Book,
        val libraryItems: List<LibraryItem>,
        val scanPath: String,
        val message: String? = null,
    ) : AppState

    data class Error(val message: String) : AppState
}

/**
 * An explicit scanPath skips the default lookup, and a null default becomes "". Any exception
 * becomes an Error state.
 */
suspend fun loadLibraryState(
    message: String? = null,
    scanPath: String? = null,
): AppState =
    try {
        AppState.Library(
            items = emptyList(),
            scanPath = scanPath ?: (defaultLibraryScanPath() ?: ""),
            message = message,
        )
    } catch (error: Throwable) {
        AppState.Error(error.message ?: strings.couldNotOpenLibrary)
    }

suspend fun loadStartupState(): AppState {
    // If this fails, startup ends in Error before any book is tried.
    val scanPath = try {
        defaultLibraryScanPath() ?: ""
    } catch (error: Throwable) {
        return AppState.Error(error.message ?: strings.couldNotOpenLibrary)
    }

    // A platform open request takes priority over the remembered book. If parsing it fails,
    // startup shows the library with the error text rather than an Error state.
    loadPlatformOpenBookRequest()?.let { request ->
        return try {
            AppState.Reader(
                fileId = request.id,
                book = Fb2Format.parse(request.bytes, request.displayName),
                libraryItems = emptyList(),
                scanPath = scanPath,
            )
        } catch (error: Throwable) {
            AppState.Library(
                items = emptyList(),
                scanPath = scanPath,
                message = error.message ?: strings.couldNotOpen(request.displayName),
            )
        }
    }

    val fileId = loadActiveReadingFileId()
        ?: return AppState.Library(items = emptyList(), scanPath = scanPath)
    val item = loadLibraryItem(fileId)
    if (item == null) {
        // The remembered book is gone from the library: forget it.
        saveActiveReadingFileId(null)
        return AppState.Library(items = emptyList(), scanPath = scanPath)
    }

    return try {
        AppState.Reader(
            fileId = fileId,
            book = Fb2Format.parse(
                openLibraryBook(fileId) ?: error(strings.bookFileNotAvailable),
                item.storageUri ?: item.title,
            ),
            libraryItems = emptyList(),
            scanPath = scanPath,
        )
    } catch (error: Throwable) {
        // Clearing the id keeps the next startup from trying the same failing book again.
        saveActiveReadingFileId(null)
        AppState.Library(
            items = emptyList(),
            scanPath = scanPath,
            message = error.message ?: strings.couldNotReopenLastBook(),
        )
    }
}
