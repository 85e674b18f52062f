/*
 * Hosts the reader's top-level Compose tree. App picks the light or dark scheme, waits for the
 * saved locale before composing anything else, and owns one toast slot that BookReaderApp fills
 * through a callback. BookReaderApp keeps a single AppState value and swaps whole screens by
 * replacing it, with side state beside it: the scan job and its progress, the pending delete, the
 * hidden file ids and the open image. Scans and deletes run in a remembered coroutine scope and
 * write their results back into that state when they finish. Back navigation closes the image
 * viewer before it changes the screen state.
 */
package net.sylerio.toread

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun App() {
    var themeMode by remember { mutableStateOf(ThemeMode.SYSTEM) }
    // Seeded from the platform at first composition and kept current by the subscription below; it
    // only matters while themeMode is SYSTEM.
    var systemDarkTheme by remember { mutableStateOf(isPlatformDarkTheme()) }
    var localePreferenceLoaded by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<AppToastData?>(null) }
    // Each toast gets a fresh id, so showing the same message twice still restarts the dismiss
    // timer keyed on the id.
    var nextToastId by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    val darkTheme = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDarkTheme
    }

    DisposableEffect(Unit) {
        // The returned unsubscribe function runs when App leaves composition, so the platform
        // listener stops writing into this state.
        val unsubscribe = watchPlatformDarkTheme { systemDarkTheme = it }
        onDispose { unsubscribe() }
    }

    // Replaces any toast on screen instead of queueing it; bumping the id restarts the dismiss
    // effect with the new duration.
    fun showToast(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null, durationMillis: Long = DefaultToastDurationMillis) {
        nextToastId += 1
        toast = AppToastData(nextToastId, message, actionLabel, onAction, durationMillis)
    }

    // themeMode starts as SYSTEM and changes only when the saved mode arrives, so the first frames
    // can show the system scheme.
    LaunchedEffect(Unit) { themeMode = loadThemeMode() }
    LaunchedEffect(Unit) {
        val savedTag = loadAppLocaleTag()
        // A saved tag is used only if it still names an available language
        selectedAppLocaleTag = savedTag?.takeIf { tag -> availableAppLanguages.any { it.localeTag == tag } }
        // BookReaderApp is composed only after this flag flips, whether or not a tag was saved or
        // still matched.
        localePreferenceLoaded = true
    }
    // A new toast id cancels the running delay and starts another. The id check stops a late
    // wake-up from clearing a newer toast. Example: toast 3 shows for 1600 ms and toast 4 arrives
    // at 1000 ms, so only toast 4's timer can clear the slot.
    LaunchedEffect(toast?.id) { toast?.let { delay(it.durationMillis); if (toast?.id == it.id) toast = null } }
    MaterialTheme(colorScheme = if (darkTheme) darkReaderColorScheme() else lightReaderColorScheme()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The new theme mode is applied and announced before the save coroutine runs, so
                // the toggle never waits on storage.
                if (!localePreferenceLoaded) LoadingScreen(strings.loadingOpeningBook) else BookReaderApp(
                    onThemeToggle = { val mode = themeMode.next(); themeMode = mode; showToast(strings.themeChanged(mode)); scope.launch { persistThemeMode(mode) } },
                    onShowToast = ::showToast
                )
            }
            // Placed in the Box after the Surface, the toast draws above whichever screen is
            // showing, at the bottom centre.
            AppToast(toast, Modifier.align(Alignment.BottomCenter))
        }
    }
}

private const val BackgroundLibraryPageSize = 50
private const val DefaultToastDurationMillis = 1_600L
/**
 * The undo toast lasts exactly as long as the delay before a delete is carried out, so the Undo
 * button goes away when the delete happens.
 */
private const val DeleteUndoDurationMillis = 5_000L

@Composable
private fun AppToast(data: AppToastData?, modifier: Modifier = Modifier) {
    if (data == null) return
    Surface(modifier = modifier.padding(horizontal = 16.dp, vertical = 24.dp), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.inverseSurface, tonalElevation = 6.dp) {
        // End padding is 16 dp without an action and 8 dp when a button follows the text.
        Row(Modifier.widthIn(max = 520.dp).padding(start = 16.dp, top = 8.dp, end = if (data.actionLabel == null) 16.dp else 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(data.message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.bodyMedium)
            val label = data.actionLabel
            val onAction = data.onAction
            // The button appears only when both a label and a callback are present; a label alone
            // shows just the message.
            if (label != null && onAction != null) {
                TextButton(onClick = onAction, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.inversePrimary)) {
                    Text(label)
                }
            }
        }
    }
}

@Composable
private fun BookReaderApp(onThemeToggle: () -> Unit, onShowToast: (String, String?, (() -> Unit)?, Long) -> Unit) {
    var state by remember { mutableStateOf<AppState>(AppState.LoadingStartup) }
    // Kept as MutableState objects, not only delegated vars, so that reportScanProgress can be
    // handed the holders and update them from the scan callback.
    val activeScanState = remember { mutableStateOf<LibraryScanProgress?>(null) }
    var activeScan by activeScanState
    val scanJobState = remember { mutableStateOf<Job?>(null) }
    var scanJob by scanJobState
    var pendingDelete by remember { mutableStateOf<PendingLibraryDelete?>(null) }
    var pendingDeleteJob by remember { mutableStateOf<Job?>(null) }
    // Ids of books whose delete succeeded, hidden from the library list even if loaded items still
    // contain them.
    var hiddenDeletedFileIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var nextDeleteId by remember { mutableStateOf(0L) }
    var imageViewer by remember { mutableStateOf<ViewedBookImage?>(null) }
    val scope = rememberCoroutineScope()

    fun startScan(path: String) {
        // Only one scan runs at a time; a request made while a scan is active is dropped without
        // notice.
        if (scanJob?.isActive == true) return
        // Progress is reset to zeros at once, so the progress UI shows before the first callback
        // arrives.
        activeScan = LibraryScanProgress(0, 0, 0, 0)
        scanJob = scope.launch {
            val report = runCatching {
                scanLibrarySubtree(path) { progress -> reportScanProgress(scope, progress, scanJobState, activeScanState) }
            }
            val failure = report.exceptionOrNull()
            val message = if (failure != null) {
                failure.message ?: strings.scanFailed
            } else {
                val scanned = report.getOrThrow()
                // The Downloads flag is recorded only after a successful scan of that path.
                if (isDownloadsScanPath(path)) saveDownloadsWasScanned(true)
                strings.scanReport(
                    scanned.scannedFiles,
                    scanned.importedFiles,
                    scanned.skippedFiles,
                    scanned.failedFiles
                )
            }
            // The scan fields are cleared before the state is replaced, so the resulting screen
            // sees no active scan.
            scanJob = null
            activeScan = null
            val scanned = report.getOrNull()
            // The state is read again here because the user may have moved while the scan ran. The
            // library reloads only when files were imported. Example: a scan from the Scan screen
            // that imports 0 files gives a Library with the old items and the report message; one
            // that imports 3 goes through loadLibraryState.
            state = when (val current = state) {
                is AppState.Library -> if (scanned == null || !scanned.hasLibraryChanges()) current.copy(scanPath = path, message = message) else loadLibraryState(message, path)
                is AppState.Scan -> if (scanned == null || !scanned.hasLibraryChanges()) AppState.Library(current.items, path, message) else loadLibraryState(message, path)
                AppState.LoadingStartup -> loadLibraryState(message, path)
                is AppState.Reader -> current.copy(message = message)
                is AppState.BookInfo -> current.copy(message = message)
                is AppState.Error -> current
            }
        }
    }

    // Deletes at once without an undo period; it is used when a newer delete request replaces a
    // pending one.
    fun commitPendingDelete(deletion: PendingLibraryDelete) {
        scope.launch {
            val deleteResult = deleteLibraryBook(deletion.request.fileId, deletion.request.title)
            if (!deleteResult.deleted) {
                deletion.restore()
                onShowToast(deleteResult.message, null, null, DefaultToastDurationMillis)
            } else {
                hiddenDeletedFileIds = hiddenDeletedFileIds + deletion.request.fileId
            }
        }
    }

    // The book is hidden at once but deleted only after the undo period has passed
    fun requestDelete(request: LibraryDeleteRequest, hideFromLibrary: () -> Unit, restore: () -> Unit) {
        // Cancelling the old timer before committing stops the previous book from being deleted
        // twice. Overwriting pendingDelete below also makes the old undo callback a no-op.
        pendingDeleteJob?.cancel()
        pendingDelete?.let(::commitPendingDelete)
        nextDeleteId += 1
        val deleteId = nextDeleteId
        pendingDelete = PendingLibraryDelete(deleteId, request, restore)
        // While pending, the id stays hidden through pendingDelete in the LibraryScreen call, not
        // through this set.
        hiddenDeletedFileIds = hiddenDeletedFileIds - request.fileId
        hideFromLibrary()

        pendingDeleteJob = scope.launch {
            delay(DeleteUndoDurationMillis)
            val deleteResult = deleteLibraryBook(request.fileId, request.title)
            // The id check skips the bookkeeping if another request has taken the slot by the time
            // deletion returns.
            if (pendingDelete?.id == deleteId) {
                pendingDelete = null
                pendingDeleteJob = null
                if (!deleteResult.deleted) {
                    restore()
                    onShowToast(deleteResult.message, null, null, DefaultToastDurationMillis)
                } else {
                    hiddenDeletedFileIds = hiddenDeletedFileIds + request.fileId
                }
            }
        }
        onShowToast(
            strings.removed(request.title),
            strings.undo,
            {
                // Undo acts only while this delete is still the pending one; after the timer has
                // fired or another delete has started, tapping does nothing.
                if (pendingDelete?.id == deleteId) {
                    pendingDeleteJob?.cancel()
                    pendingDeleteJob = null
                    pendingDelete = null
                    restore()
                    onShowToast(strings.restored(request.title), null, null, DefaultToastDurationMillis)
                }
            },
            DeleteUndoDurationMillis
        )
    }

    // Each call unwinds one step: the image viewer first, then BookInfo to Reader to Library.
    // Error goes back to LoadingStartup, which runs the startup load again.
    fun navigateBack() {
        if (imageViewer != null) {
            imageViewer = null
            return
        }
        state = when (val current = state) {
            is AppState.BookInfo -> AppState.Reader(current.fileId, current.book, current.libraryItems, current.scanPath, current.message)
            is AppState.Reader -> {
                scope.launch { saveActiveReadingFileId(null) }
                AppState.Library(current.libraryItems, current.scanPath, current.message)
            }
            is AppState.Scan -> AppState.Library(current.items, current.scanPath, current.message)
            is AppState.Error -> AppState.LoadingStartup
            is AppState.Library -> current
            AppState.LoadingStartup -> current
        }
    }

    // A Reader or BookInfo screen with no library items, such as after onDeleted, gets a
    // background fetch of the first page so that going back has a list to show.
    val requiredLibraryFileId = when (val current = state) {
        is AppState.Reader -> if (current.libraryItems.isEmpty()) current.fileId else null
        is AppState.BookInfo -> if (current.libraryItems.isEmpty()) current.fileId else null
        else -> null
    }
    LaunchedEffect(requiredLibraryFileId) {
        if (requiredLibraryFileId == null) return@LaunchedEffect
        // A failed load is swallowed and leaves the state unchanged.
        val items = runCatching { loadLibraryItemsPage(BackgroundLibraryPageSize, 0) }.getOrNull() ?: return@LaunchedEffect
        val current = state
        // The state is re-checked because the user may have moved on; items are filled in only for
        // the same file while its list is still empty.
        state = when {
            current is AppState.Reader && current.fileId == requiredLibraryFileId && current.libraryItems.isEmpty() -> current.copy(libraryItems = items)
            current is AppState.BookInfo && current.fileId == requiredLibraryFileId && current.libraryItems.isEmpty() -> current.copy(libraryItems = items)
            else -> current
        }
    }

    // Counts the back steps left: BookInfo needs 2 to reach Library, and an open image adds 1, so
    // an image over BookInfo gives 3. The handler is enabled only above 0.
    val backNavigationDepth = when (state) {
        is AppState.BookInfo -> 2
        is AppState.Reader, is AppState.Error, is AppState.Scan -> 1
        is AppState.Library, AppState.LoadingStartup -> 0
    } + if (imageViewer == null) 0 else 1
    PlatformBackHandler(backNavigationDepth > 0, backNavigationDepth, ::navigateBack)

    // Keyed on the loading state, so Retry on the error screen loads again.
    val loadingStartup = state == AppState.LoadingStartup
    LaunchedEffect(loadingStartup) {
        // The state starts as LoadingStartup, so this also runs on the first composition.
        if (loadingStartup) state = loadStartupState()
    }

    // While "Scan Downloads automatically" is on, Downloads is scanned once per start, when the
    // library first shows.
    var downloadsScanChecked by remember { mutableStateOf(false) }
    val libraryShown = state is AppState.Library
    LaunchedEffect(libraryShown) {
        // downloadsScanChecked limits the check to the first time the library shows during this
        // composition.
        if (!libraryShown || downloadsScanChecked) return@LaunchedEffect
        downloadsScanChecked = true
        // A failure to read the setting counts as off.
        if (runCatching { loadScanDownloadsAutomatically() }.getOrDefault(false)) {
            startScan(downloadsPath())
            (state as? AppState.Library)?.let { state = it.copy(message = strings.scanningDownloads) }
        }
    }

    // Starting a scan from the Scan screen switches to Library right after startScan returns;
    // startScan reads the state only when the scan completes.
    when (val current = state) {
        AppState.LoadingStartup -> LoadingScreen(strings.loadingOpeningBook)
        is AppState.Library -> {
            LibraryScreen(
                library = current,
                progress = activeScan,
                hiddenFileIds = hiddenDeletedFileIds + setOfNotNull(pendingDelete?.request?.fileId),
                onOpen = { state = it },
                onScan = {
                    state = AppState.Scan(current.items, current.scanPath, current.message)
                },
                onScanPath = { startScan(it) },
                onDelete = { request, hideFromLibrary, restore ->
                    requestDelete(request, hideFromLibrary, restore)
                },
                onThemeToggle = onThemeToggle
            )
        }
        is AppState.Scan -> ScanScreen(
            scan = current,
            progress = activeScan,
            onStateChange = { state = it },
            onStartScan = { path ->
                startScan(path)
                state = AppState.Library(current.items, path, strings.scanning)
            }
        )
        is AppState.Reader -> BookView(
            fileId = current.fileId,
            book = current.book,
            onImageOpen = { imageViewer = it },
            onThemeToggle = onThemeToggle,
            onBookInfo = {
                state = AppState.BookInfo(current.fileId, current.book, current.libraryItems, current.scanPath, current.message)
            },
            onDeleted = { message -> state = AppState.Library(emptyList(), current.scanPath, message) },
            onDeleteRequested = ::requestDelete,
            onBack = ::navigateBack
        )
        is AppState.BookInfo -> BookInfoScreen(
            fileId = current.fileId,
            book = current.book,
            onImage = { imageViewer = it },
            onBack = ::navigateBack
        )
        is AppState.Error -> ErrorScreen(current.message, ::navigateBack)
    }

    // Composed after the screen, so the viewer draws over it.
    imageViewer?.let { image ->
        ImageViewer(
            image = image,
            onBack = { imageViewer = null }
        )
    }
}

/**
 * Only imported files count as a change; a report with only skipped or failed files does not
 * trigger a reload.
 */
private fun LibraryScanReport.hasLibraryChanges(): Boolean = importedFiles > 0
