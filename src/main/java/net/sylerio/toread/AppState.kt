package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Book

/**
 * Each screen state except LoadingStartup and Error carries the scan path, and message is an
 * optional notice that is null when there is none.
 */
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

    /**
     * Reader and BookInfo keep the library list and scan path alongside the parsed book.
     */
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
