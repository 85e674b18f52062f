@file:JvmName("AppStateKt")

package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Format

/**
 * Items always start empty. An explicit scanPath wins over the default, and an empty string stands
 * in when neither exists.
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
    // Failing to resolve the scan path ends startup with Error, before any open request is
    // checked.
    val scanPath = try {
        defaultLibraryScanPath() ?: ""
    } catch (error: Throwable) {
        return AppState.Error(error.message ?: strings.couldNotOpenLibrary)
    }

    // A platform open request outranks the remembered book. If it fails to parse, the saved id is
    // left untouched.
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
        // Forget the book so the next startup does not retry it.
        saveActiveReadingFileId(null)
        AppState.Library(
            items = emptyList(),
            scanPath = scanPath,
            message = error.message ?: strings.couldNotReopenLastBook(),
        )
    }
}
