/*
 * Supplies the app's English user-interface text as one open class of string properties and
 * message-building functions. Fixed labels are plain properties, while messages that carry titles,
 * counts or percentages are functions that interpolate their arguments when called. Every member
 * is open, so a subclass can replace any single string or message and inherit the rest. Functions
 * such as themeChanged read other members at call time through virtual dispatch, so an override of
 * a property also changes every message built from it.
 */
package net.sylerio.toread

import kotlin.math.roundToInt
import net.sylerio.toread.storage.BookReadingStatus

/**
 * Centralized English UI copy.
 */
open class AppStrings {
    /**
     * Each property is an open val with an English initializer, so an overriding class only needs
     * to redeclare the labels it changes.
     */
    open val appName: String = "To Read"

    open val loadingOpeningBook = "Opening book"
    open val scanning = "Scanning..."
    open val scanningDownloads = "Scanning Downloads..."
    open val undo = "Undo"
    open val retry = "Retry"
    open val done = "Done"
    open val libraryError = "Library error"
    open val couldNotOpenLibrary = "Could not open library."
    open val couldNotLoadLibrary = "Could not load library."
    open val couldNotOpenBook = "Could not open book."
    open val couldNotUpdateBook = "Could not update book."
    open val bookFileNotAvailable = "Book file is not available."
    open val scanFailed = "Scan failed."
    open val searchFailed = "Search failed."
    open val libraryRescanFailed = "Library rescan failed."
    open val rescanningLibrary = "Rescanning library..."

    open val theme = "Theme"
    open val themeLight = "Light"
    open val themeDark = "Dark"
    open val themeSystem = "System"
    open val libraryOptions = "Library options"
    open val scanDownloadsAutomatically = "Scan Downloads automatically"
    open val locale = "Locale"
    /**
     * This "Default" label and systemDefault's "System default" are separate properties, so each
     * can be worded on its own in an override.
     */
    open val systemLocale = "Default"
    open val scanFolder = "Scan folder"
    open val chooseLibraryFilter = "Choose library filter"
    open val searchLibrary = "Search library"
    open val closeSearch = "Close search"
    open val clearSearch = "Clear search"
    open val noMatches = "No matches"
    open val scanFolderOrChooseFilter = "Scan a folder or choose another library filter."
    open val favorite = "Favorite"
    open val unknownAuthor = "Unknown author"
    open val noMetadata = "No metadata"
    open val lastReadPrefix = "Last read"
    open val open = "Open"
    open val markAsRead = "Mark as read"
    open val markAsUnread = "Mark as unread"
    open val markToRead = "Mark to read"
    open val removeToRead = "Remove to read"
    open val removeMarks = "Remove marks"
    open val notInterested = "Not interested"
    open val clearMarks = "Clear marks"
    open val addFavorite = "Add favorite"
    open val removeFavorite = "Remove favorite"
    open val delete = "Delete"
    open val filterReadingNow = "Reading now"
    open val filterRecentlyAdded = "Recently added"
    open val filterMyLibrary = "My library"
    open val filterToRead = "To read"
    open val filterRead = "Read"
    open val scan = "Scan"
    open val rootFolder = "Root folder"
    open val choose = "Choose"
    open val logPrefix = "Log"

    open val bookInfo = "Book info"
    open val back = "Back"
    open val backToLibrary = "Back to library"
    open val backToReader = "Back to reader"
    open val titleInfo = "Title Info"
    open val title = "Title"
    open val authors = "Authors"
    open val language = "Language"
    open val date = "Date"
    open val genres = "Genres"
    open val source = "Source"
    open val translator = "Translator"
    open val notSpecified = "Not specified"
    open val statistics = "Statistics"
    open val words = "Words"
    open val sections = "Sections"
    open val images = "Images"
    open val lastReadingPosition = "Last Reading Position"
    open val noSavedPosition = "No saved position"
    open val listItem = "List item"
    open val scrollOffset = "Scroll offset"
    open val bookmarks = "Bookmarks"
    open val bookmark = "Bookmark"
    open val noBookmarks = "No bookmarks"
    open val notes = "Notes"
    open val noNotes = "No notes"
    open val loading = "Loading..."
    open val noImage = "No image"
    open val contents = "Contents"

    /**
     * This has the same text as theme but is a separate property, so the reader and the library
     * can label theme differently; themeChanged reads theme, not this one.
     */
    open val readerTheme = "Theme"
    open val readAloud = "Read aloud"
    open val readerMenu = "Book reader menu"
    open val info = "Info..."
    open val share = "Share"
    open val viewFile = "View file"
    open val previousSentence = "Previous sentence"
    open val stopReading = "Stop reading"
    open val startReading = "Start reading"
    open val nextSentence = "Next sentence"
    open val readAloudSettings = "Read aloud settings"
    open val ttsEngine = "TTS engine"
    open val systemDefault = "System default"
    open val offlineVoice = "Offline voice"
    open val autoRussian = "Auto Russian"
    open val loadingVoices = "Loading voices..."
    open val imageCopied = "Image copied"
    open val copyFailed = "Copy failed"
    open val zoomIn = "Zoom in"
    open val zoomOut = "Zoom out"
    open val copyImage = "Copy image"

    open val chooseLibraryFolder = "Choose library folder"
    open val chooseFolder = "Choose folder"
    open val selectedFolder = "Selected folder"
    open val scanLibrary = "Scan library"
    open val addToLibrary = "Add to library"
    open val downloads = "Downloads"
    open val otherFolder = "Other folder..."
    open val play = "Play"
    open val stop = "Stop"
    open val previous = "Previous"
    open val next = "Next"
    open val readingInBackground = "Reading in the background"
    open val shareBook = "Share book"

    open val couldNotLoadAndroidTtsEngines = "Could not load Android TTS engines."
    open val couldNotLoadSelectedTtsVoices = "Could not load voices for the selected TTS engine."
    open val noOfflineVoices = "No offline voices reported by the selected TTS engine."

    open fun appVersion(version: String): String = "Version $version"
    /**
     * Reads theme when called rather than copying it, so an override of theme changes the prefix;
     * with the default text the result is "Theme: " followed by the mode's localized name.
     */
    open fun themeChanged(mode: ThemeMode): String = "$theme: ${mode.localizedName()}"
    open fun removed(title: String): String = "Removed $title."
    open fun restored(title: String): String = "Restored $title."
    open fun couldNotRemove(title: String): String = "Could not remove $title."
    open fun couldNotOpen(displayName: String): String = "Could not open $displayName."
    open fun couldNotReopenLastBook(): String = "Could not reopen last book."
    /**
     * The counts are printed as given, with no check that imported, skipped and failed add up to
     * scanned.
     */
    open fun scanReport(scanned: Int, imported: Int, skipped: Int, failed: Int): String =
        "Scanned $scanned, imported $imported, skipped $skipped, failed $failed."
    open fun rescanReport(scanned: Int, updated: Int, failed: Int): String =
        "Rescanned $scanned, updated $updated, failed $failed."
    /**
     * A null or blank currentFile is left out, so checkingFile("a.fb2", 5, 2, 1, 0) gives
     * "Checking a.fb2. Found 5 supported files, imported 2, skipped 1, failed 0." while
     * checkingFile(" ", 5, 2, 1, 0) gives "Checking. Found 5 supported files, ...".
     */
    open fun checkingFile(currentFile: String?, scanned: Int, imported: Int, skipped: Int, failed: Int): String =
        buildString {
            append("Checking")
            currentFile?.takeIf { it.isNotBlank() }?.let { append(" $it") }
            append(". Found $scanned supported files")
            append(", imported $imported")
            append(", skipped $skipped")
            append(", failed $failed.")
        }
    /**
     * Unlike the other count reports, this one has no trailing period.
     */
    open fun importedSkippedFailed(imported: Int, skipped: Int, failed: Int): String =
        "Imported $imported, skipped $skipped, failed $failed"
    open fun scannedBooks(scanned: Int): String = "Scanned $scanned books"
    /**
     * The percent is passed in rather than computed from scanned and total, so scannedProgress(3,
     * 12, 25) gives "Scanned 3 of 12, 25% done" even if the caller's numbers disagree.
     */
    open fun scannedProgress(scanned: Int, total: Int, percent: Int): String =
        "Scanned $scanned of $total, $percent% done"
    /**
     * The filter label is lowercased to fit mid-sentence, so "Reading now" becomes "No books in
     * reading now". Kotlin's lowercase() is locale-independent.
     */
    open fun noBooksIn(filterLabel: String): String = "No books in ${filterLabel.lowercase()}"
    open fun bookMenuFor(title: String): String = "Book menu for $title"
    /**
     * With no title, a generic sentence is used: markedAsRead() gives "Marked as read." and
     * markedAsRead("Dune") gives "Marked Dune as read." The optional-title functions below follow
     * the same pattern.
     */
    open fun markedAsRead(title: String? = null): String = title?.let { "Marked $it as read." } ?: "Marked as read."
    /**
     * Unlike markedAsRead, this requires a title and has no generic form.
     */
    open fun markedAsUnread(title: String): String = "Marked $title as unread."
    open fun markedToRead(title: String? = null): String = title?.let { "Marked $it to read." } ?: "Marked to read."
    open fun markedNotInterested(title: String? = null): String =
        title?.let { "Marked $it as not interested." } ?: "Marked as not interested."
    /**
     * The two forms are worded differently: a titled call gives "Removed marks from X." while an
     * untitled call gives "Cleared marks."
     */
    open fun removedMarks(title: String? = null): String = title?.let { "Removed marks from $it." } ?: "Cleared marks."
    open fun addedToFavorites(title: String? = null): String = title?.let { "Added $it to favorites." } ?: "Added to favorites."
    open fun removedFromFavorites(title: String? = null): String =
        title?.let { "Removed $it from favorites." } ?: "Removed from favorites."
    open fun couldNotUpdate(title: String): String = "Could not update $title."
    open fun shareOpened(): String = "Share opened."
    open fun couldNotShareBook(): String = "Could not share book."
    open fun openedFileLocation(): String = "Opened file location."
    open fun couldNotOpenFileLocation(): String = "Could not open file location."
    open fun allFilesAccessRequired(path: String): String =
        "All files access is required to scan $path."
    open fun couldNotRead(name: String): String = "Could not read $name"

    /**
     * Treats progress as a fraction from 0 to 1 and scales it to a whole percent; 0.456 becomes
     * 45.6 and rounds to 46, and 0.125 becomes 12.5 and rounds up to 13. A null progress gives the
     * not-recorded label, and roundToInt throws if the product is NaN.
     */
    open fun progressLabel(progress: Double?): String =
        progress?.let { "Progress ${(it * 100).roundToInt()}%" } ?: "Progress not recorded"
    /**
     * The when is used as an expression with no else branch, so adding an AppLanguage constant
     * stops compilation until a name is given here.
     */
    open fun appLanguageName(language: AppLanguage): String = when (language) {
        AppLanguage.English -> "English"
        AppLanguage.Russian -> "Russian"
    }
    /**
     * Turns a zero-based index into a one-based label, so index 0 gives "Section 1".
     */
    open fun sectionFallback(index: Int): String = "Section ${index + 1}"

    /**
     * Exhaustive over BookReadingStatus with no else branch, so a new status must be given a label
     * here before the code compiles.
     */
    open fun readingStatus(status: BookReadingStatus): String = when (status) {
        BookReadingStatus.NEW -> "New"
        BookReadingStatus.TO_READ -> "To read"
        BookReadingStatus.READING -> "Reading"
        BookReadingStatus.READ -> "Read"
        BookReadingStatus.NOT_INTERESTED -> "Not interested"
    }
}
