/*
 * Shows an FB2 book as a scrolling reader with a compact top bar, a read-aloud control panel and a
 * read-aloud settings dialog. BookView owns the screen state: it loads the library entry, moves a
 * NEW book to READING, restores the saved scroll position, saves it again once scrolling settles,
 * marks the book READ when its last item is on screen, and keeps the spoken sentence in view. That
 * state goes as MutableState objects into the top bar. The bar's menu actions change the reading
 * status or favorite through coroutines launched on the screen's scope and report the outcome in a
 * snackbar. Playback goes through ReadAloudPlatform, whose state flows are collected here. A
 * highlight flag set when reading starts decides whether the spoken sentence is highlighted and
 * whether the control panel is shown.
 */
package net.sylerio.toread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.storage.BookReadingStatus

/**
 * Reader screen for one book: loads the library entry, restores and saves the reading
 * position, marks the book as read at its end and follows the read-aloud sentence.
 */
@Composable
internal fun BookView(
    fileId: String,
    book: Fb2Book,
    onImageOpen: (ViewedBookImage) -> Unit,
    onThemeToggle: () -> Unit,
    onBookInfo: () -> Unit,
    onDeleted: (String) -> Unit,
    onDeleteRequested: (LibraryDeleteRequest, onDeleted: () -> Unit, onCancel: () -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // Both are rebuilt only when a different book instance arrives. The plan's sentences carry the
    // list item index that read-aloud start, highlight and auto-scroll all rely on.
    val stats = remember(book) { BookStats.from(book) }
    val contentPlan = remember(book) { buildReaderContentPlan(book) }
    // The single list state is shared by the reader list, position saving, end-of-book detection
    // and the top bar actions that save the position before leaving.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Stays false until the restore effect below has run, and resets for each fileId. Both
    // position saving and end detection wait on it.
    val restored = remember(fileId) { mutableStateOf(false) }
    // Null until the entry loads, or when loadLibraryItem finds none; end detection does nothing
    // while it is null.
    val libraryItem = remember(fileId) { mutableStateOf<LibraryItem?>(null) }
    // Guards the end-of-book check so READ is written once. It starts from the loaded status, and
    // setReadingStatus sets or clears it.
    val markedRead = remember(fileId) { mutableStateOf(false) }
    // Set true by startReadAloud and false by the panel's stop button. Together with the
    // platform's active flag it turns on highlighting, auto-scroll and the panel.
    val highlightReadAloud = remember(fileId) { mutableStateOf(false) }
    val showReadAloudSettings = remember(fileId) { mutableStateOf(false) }
    // collectAsState returns a State; the readAloudState property on the next line reads its value
    // during composition, so every new ReadAloudState recomposes this screen.
    val readAloudStateHolder = ReadAloudPlatform.state.collectAsState()
    val readAloudState = readAloudStateHolder.readAloudState
    val readAloudSettingsState by ReadAloudPlatform.settingsState.collectAsState()
    // The platform name prefix picks extra menu actions: "Android" enables Share and "Java"
    // enables View file.
    val platformName = getPlatform().name
    val isAndroid = platformName.startsWith("Android")
    val isDesktopJava = platformName.startsWith("Java")
    // The read-aloud button needs platform support and at least one sentence; a book whose plan
    // has no sentences gets no button.
    val showReadAloudSection = ReadAloudPlatform.isSupported && contentPlan.sentences.isNotEmpty()
    // getOrNull turns an index outside the plan into null. With 3 sentences, index 3 gives no
    // item, so nothing is highlighted or scrolled to.
    val activeReadAloudItem = readAloudState.sentenceIndex?.let { sentenceIndex ->
        contentPlan.sentences.getOrNull(sentenceIndex)
    }
    // Null unless the highlight flag is on and the platform reports active playback. A null here
    // also makes the sentence effect below return at once.
    val highlightedReadAloudItem = activeReadAloudItem
        ?.takeIf { highlightReadAloud.value && readAloudState.active }

    // Runs alongside the position-restore effect; neither waits for the other.
    LaunchedEffect(fileId) {
        val item = loadLibraryItem(fileId)
        libraryItem.value = item
        // Only a stored READ status counts as already read; a missing entry leaves the flag false.
        markedRead.value = item?.readingStatus == BookReadingStatus.READ
        // Opening a NEW book moves it to READING. The status is only updated in memory when the
        // library write reports success.
        if (item?.readingStatus == BookReadingStatus.NEW &&
            markLibraryReadingStatus(fileId, BookReadingStatus.READING)
        ) {
            // The entry is reloaded to show what was stored. When the reload returns null, the
            // earlier copy is kept with READING applied.
            libraryItem.value =
                loadLibraryItem(fileId) ?: item.copy(readingStatus = BookReadingStatus.READING)
        }
    }

    // Leaving the screen or switching to another fileId stops any playback started for this book.
    DisposableEffect(fileId) {
        onDispose {
            ReadAloudPlatform.stop()
        }
    }

    // A saved item index and pixel offset are restored.
    LaunchedEffect(fileId) {
        val position = loadLibraryReadingPosition(fileId)
        if (position != null) {
            // Restoring before restored is set keeps the save effect below from writing the
            // top-of-list position over the stored one.
            listState.scrollToItem(position.itemIndex, position.scrollOffset)
        }
        // Set even when nothing was saved, so a first-time book starts saving and end detection
        // right away.
        restored.value = true
    }

    LaunchedEffect(fileId, listState) {
        // snapshotFlow emits whenever the first visible index or offset changes. restored is read
        // in filter, outside the snapshot block, so setting it alone emits nothing; the next
        // scroll is the first position saved. debounce(750) saves only a position that holds for
        // 750 ms: a fling from item 10 to item 40 writes only item 40.
        snapshotFlow {
            ReadingPosition(
                itemIndex = listState.firstVisibleItemIndex,
                scrollOffset = listState.firstVisibleItemScrollOffset,
            )
        }
            .filter { restored.value }
            .distinctUntilChanged()
            .debounce(750)
            .collect { position ->
                saveLibraryReadingPosition(fileId, position)
            }
    }

    // One boolean is derived from layout and screen state. snapshotFlow emits only when that
    // boolean changes, so each true arrives once until the end leaves the screen or a flag
    // changes.
    LaunchedEffect(fileId, listState) {
        snapshotFlow {
            val layout = listState.layoutInfo
            val lastVisibleIndex = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With no items, lastVisibleIndex is -1 and would equal totalItemsCount - 1, so the
            // count check stops an empty list from counting as read. With 10 items, the end is
            // reached when item 9 is visible. The entry and the restore are read here too, so an
            // end already on screen when they load still counts.
            restored.value && !markedRead.value && libraryItem.value != null &&
                layout.totalItemsCount > 0 && lastVisibleIndex >= layout.totalItemsCount - 1
        }
            .collect { atEnd ->
                if (atEnd && markLibraryReadingStatus(fileId, BookReadingStatus.READ)) {
                    // Set only after the library write succeeds. A failed write leaves the flag
                    // false, and the next attempt comes only once the derived value turns false
                    // and then true again.
                    markedRead.value = true
                    // The cached entry is updated in place rather than reloaded, so the top bar's
                    // mark shows READ at once.
                    libraryItem.value = libraryItem.value?.copy(readingStatus = BookReadingStatus.READ)
                }
            }
    }

    // Keyed on the spoken sentence index, so each new sentence cancels any scroll animation still
    // running and starts again.
    LaunchedEffect(readAloudState.sentenceIndex) {
        val item = highlightedReadAloudItem ?: return@LaunchedEffect
        // The spoken sentence's item is saved with offset 0, so the saved position follows the
        // speech even when the user never scrolls.
        saveLibraryReadingPosition(fileId, ReadingPosition(item.itemIndex, 0))
        // Skipping the scroll while the item is on screen keeps the list still across the several
        // sentences of one visible paragraph.
        val visibleAlready = listState.layoutInfo.visibleItemsInfo.any { it.index == item.itemIndex }
        if (visibleAlready) return@LaunchedEffect
        listState.animateScrollToItem(item.itemIndex)
    }

    // Arguments are positional. isAndroid becomes showShareAction, isDesktopJava becomes
    // showViewFileAction, showReadAloudSection becomes showReadAloudAction, and highlightReadAloud
    // is the flag startReadAloud sets.
    Scaffold(
        topBar = {
            bookViewTopBarContent(
                book,
                onThemeToggle,
                scope,
                fileId,
                listState,
                onBookInfo,
                libraryItem,
                markedRead,
                isAndroid,
                isDesktopJava,
                showReadAloudSection,
                contentPlan,
                highlightReadAloud,
                onDeleteRequested,
                onDeleted,
                onBack,
                snackbarHostState,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        // No window insets, so the content reaches the screen edges.
        contentWindowInsets =
            WindowInsets(0, 0, 0, 0),
    ) { padding ->
        BookViewContent(
            book,
            stats,
            listState,
            contentPlan,
            highlightedReadAloudItem,
            onImageOpen,
            readAloudStateHolder,
            highlightReadAloud,
            showReadAloudSettings,
            padding

        )
    }

    // The dialog is composed only while the flag is true; dismissing clears the flag and removes
    // it, along with its remembered menu state.
    if (showReadAloudSettings.value) {
        // Keyed on the state object, so the dismiss lambda is reused across recompositions instead
        // of being a new instance each time.
        val dismissReadAloudSettings = remember(showReadAloudSettings) {
            { showReadAloudSettings.value = false }
        }
        // These lambdas forward straight to ReadAloudPlatform and capture no screen state, so they
        // are remembered without keys.
        val selectEngine = remember {
            { engineId: String? -> ReadAloudPlatform.selectEngine(engineId) }
        }
        val selectVoice = remember {
            { voiceId: String? -> ReadAloudPlatform.selectVoice(voiceId) }
        }
        ReadAloudSettingsDialog(
            state = readAloudSettingsState,
            onDismiss = dismissReadAloudSettings,
            onEngineSelected = selectEngine,
            onVoiceSelected = selectVoice,
        )
    }
}

/**
 * Plain read of the flag.
 */
internal fun MutableState<Boolean>.isMarkedRead(): Boolean = value

/**
 * Writing value through the MutableState recomposes any reader of the flag and wakes the
 * end-of-book snapshotFlow.
 */
internal fun MutableState<Boolean>.setMarkedRead(value: Boolean) {
    this.value = value
}

/**
 * Returns the cached entry, or null before loading or when none exists.
 */
internal fun MutableState<LibraryItem?>.libraryItemOf(): LibraryItem? = value

/**
 * showSnackbar suspends until the snackbar is dismissed or times out, so each message gets its own
 * coroutine and the caller does not wait. SnackbarHostState shows one snackbar at a time, so later
 * calls queue.
 */
internal fun CoroutineScope.showMessage(state: SnackbarHostState, message: String) {
    launch {
        state.showSnackbar(message, duration = SnackbarDuration.Short)
    }
}

/**
 * Writes a reading status and then updates the cached entry and the read flag. Only after a
 * successful write does anything change; a failure shows couldNotUpdateBook and leaves both
 * untouched.
 */
private fun CoroutineScope.setReadingStatus(
    fileId: String,
    libraryItem: MutableState<LibraryItem?>,
    markedRead: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    status: BookReadingStatus,
    message: String,
) {
    // The write runs in a new coroutine, so menu clicks return at once.
    launch {
        if (!markLibraryReadingStatus(fileId, status)) {
            // The outer scope is named explicitly, so the snackbar coroutine belongs to the scope
            // this function extends rather than to this launch block.
            this@setReadingStatus.showMessage(snackbarHostState, strings.couldNotUpdateBook)
            return@launch
        }
        // When the item can't be reloaded, keep the cached one with the new status
        libraryItem.setBookItem(loadLibraryItem(fileId) ?: libraryItem.libraryItemOf()?.copy(readingStatus = status))
        // READ sets the flag, so the end-of-book effect will not write READ again.
        if (status == BookReadingStatus.READ) markedRead.setMarkedRead(true)
        // NEW clears the flag, so reaching the end afterwards marks the book READ again. TO_READ
        // and NOT_INTERESTED leave the flag as it was.
        if (status == BookReadingStatus.NEW) markedRead.setMarkedRead(false)
        // The success message is shown only after the cached entry is updated.
        this@setReadingStatus.showMessage(snackbarHostState, message)
    }
}

/**
 * Adapts screen state to CompactReaderTopBar by building every callback. Status changes go through
 * setReadingStatus; favorite, share, view file, info and back each run in a coroutine on scope.
 */
@Composable
private fun bookViewTopBarContent(
    book: Fb2Book, onThemeToggle: () -> Unit, scope: CoroutineScope, fileId: String, listState: LazyListState,
    onBookInfo: () -> Unit, libraryItem: MutableState<LibraryItem?>, markedRead: MutableState<Boolean>,
    showShareAction: Boolean, showViewFileAction: Boolean, showReadAloudAction: Boolean, plan: ReaderContentPlan,
    readAloudActive: MutableState<Boolean>, onDeleteRequested: (LibraryDeleteRequest, () -> Unit, () -> Unit) -> Unit,
    onDeleted: (String) -> Unit, onBack: () -> Unit, snackbarHostState: SnackbarHostState,
) {
    // readingStatus and favorite are read from the cached entry on each recomposition, so a null
    // entry shows no mark and a favorite of false.
    CompactReaderTopBar(
        title = book.title,
        onThemeToggle = onThemeToggle,
        onBookInfo = { scope.launch { saveReadingPositionAndShowInfo(fileId, listState, onBookInfo) } },
        onMarkAsRead = { scope.setReadingStatus(fileId, libraryItem, markedRead,snackbarHostState,BookReadingStatus.READ, strings.markedAsRead()) },
        onMarkToRead = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,snackbarHostState,BookReadingStatus.TO_READ, strings.markedToRead())
        },
        onNotInterested = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,
                snackbarHostState,
                BookReadingStatus.NOT_INTERESTED,
                strings.markedNotInterested(),
            )
        },
        onClearMarks = {
            scope.setReadingStatus(fileId, libraryItem, markedRead,
                snackbarHostState,
                BookReadingStatus.NEW,
                strings.removedMarks(),
            )
        },
        readingStatus = libraryItem.libraryItemOf()?.readingStatus,
        favorite = libraryItem.libraryItemOf()?.favorite == true,
        onFavoriteChange = { favorite ->
            scope.launch { toggleLibraryFavorite(fileId, favorite, libraryItem, scope, snackbarHostState) }
        },
        showShareAction = showShareAction,
        onShare = { scope.launch { shareBookFile(fileId, scope, snackbarHostState) } },
        showViewFileAction = showViewFileAction,
        onViewFile = { scope.launch { viewBookFile(fileId, scope, snackbarHostState) } },
        showReadAloudAction = showReadAloudAction,
        onReadAloud = { startReadAloud(plan, listState, book, readAloudActive) },
        // The active book is forgotten first; the reader goes back to the library once App hides it.
        onDelete = {
            scope.launch {
                // The cancel callback passed next is empty, so a cancelled delete leaves the
                // active reading id cleared.
                saveActiveReadingFileId(null)
                // The removal message is built from the title here and handed to onDeleted only
                // through the confirmation callback.
                onDeleteRequested(LibraryDeleteRequest(fileId, book.title), { onDeleted(strings.removed(book.title)) }, {})
            }
        },
        onBack = { scope.launch { saveReadingPositionAndBack(fileId, listState, onBack) } },
    )
}

// Starts reading aloud from the first sentence at or after the first visible item.
private fun startReadAloud(
    plan: ReaderContentPlan,
    listState: LazyListState,
    book: Fb2Book,
    readAloudActive: MutableState<Boolean>,
) {
    // Finds where speech starts from the first visible item. The plan's sentences are handed to
    // the platform together with that start index.
    val index = plan.sentenceIndexAtOrAfterItem(listState.firstVisibleItemIndex)
    ReadAloudPlatform.prepare(book.title, plan.sentences, index)
    // Set before play so the panel and highlight appear as soon as the platform reports active.
    readAloudActive.value = true
    ReadAloudPlatform.play()
}

/**
 * Lays out the reader list above the read-aloud panel inside the Scaffold's content area.
 */
@Composable
private fun BookViewContent(
    book: Fb2Book,
    stats: BookStats,
    listState: LazyListState,
    plan: ReaderContentPlan,
    highlight: ReadAloudSentence?,
    onImageOpen: (ViewedBookImage) -> Unit,
    readAloud: State<ReadAloudState>,
    readAloudActive: MutableState<Boolean>,
    showReadAloudSettings: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The Scaffold padding keeps the reader below the top bar; the background comes from
    // readerBackground.
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(readerBackground()),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the list whatever height the panel leaves, so the panel keeps its
            // full height at the bottom.
            ContinuousBookReader(
                book = book,
                stats = stats,
                listState = listState,
                modifier = Modifier.weight(1f),
                contentPlan = plan,
                highlightedSentence = highlight,
                onImageOpen = onImageOpen,
            )
            // The panel needs both the screen flag and the platform's active state. It disappears
            // when either is false, for example after the stop button clears the flag.
            if (readAloudActive.value && readAloud.value.active) {
                ReadAloudPanel(
                    playing = readAloud.value.playing,
                    onPlayStop = {
                        if (readAloud.value.playing) {
                            // readAloud.value is read at click time, not at composition, so the
                            // button acts on the current playing state.
                            ReadAloudPlatform.stop()
                            // Clearing the flag hides the panel and the highlight; reading resumes
                            // only through the top bar's read-aloud button.
                            readAloudActive.value = false
                        } else {
                            // Resumes through the platform with no new prepare call.
                            ReadAloudPlatform.play()
                        }
                    },
                    onBack = { ReadAloudPlatform.skip(-1) },
                    onForward = { ReadAloudPlatform.skip(1) },
                    onSettings = {
                        ReadAloudPlatform.refreshSettings()
                        showReadAloudSettings.value = true
                    },
                )
            }
        }
    }
}

/**
 * The reader's one-row top bar. Back, title, theme toggle, an optional read-aloud button and an
 * overflow menu of book actions.
 */
@Composable
private fun CompactReaderTopBar(
    title: String,
    onThemeToggle: () -> Unit,
    onBookInfo: () -> Unit,
    onMarkAsRead: () -> Unit,
    onMarkToRead: () -> Unit,
    onNotInterested: () -> Unit,
    onClearMarks: () -> Unit,
    readingStatus: BookReadingStatus?,
    favorite: Boolean,
    onFavoriteChange: (Boolean) -> Unit,
    showShareAction: Boolean,
    onShare: () -> Unit,
    showViewFileAction: Boolean,
    onViewFile: () -> Unit,
    showReadAloudAction: Boolean,
    onReadAloud: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    // The menu's open state is local to the bar; every item sets it false before running its
    // action.
    var showMenu by remember { mutableStateOf(false) }

    ThemedTopBarSurface {
        // A fixed 48 dp row; the title gets weight(1f) and one line, so the icons keep their size
        // with a long title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                BackIcon()
            }

            Text(
                text = title,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )

            IconButton(onClick = onThemeToggle) {
                ThemeToggleIcon()
            }

            // Shown only when BookView found platform support and sentences.
            if (showReadAloudAction) {
                IconButton(onClick = onReadAloud) {
                    Icon(
                        imageVector = Icons.Default.RecordVoiceOver,
                        contentDescription = "Read aloud"
                    )
                }
            }

            Box {
                // The anchor button only opens the menu; the DropdownMenu positions itself against
                // this Box.
                IconButton(onClick = { showMenu = true }) {
                    MoreActionsIcon()
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("Book info") },
                        onClick = {
                            showMenu = false
                            onBookInfo()
                        }
                    )
                    // Unlike the two items below, this one always calls onMarkAsRead, even when it
                    // is already marked. isRead is called on the nullable status without `?.`,
                    // so it must take a nullable receiver and handle null itself.
                    DropdownMenuItem(
                        text = { Text("Mark as read") },
                        leadingIcon = {
                            ReadingMarkToggleVisual(
                                marked = readingStatus.isRead(),
                                presentation = if (readingStatus.isRead()) {
                                    ReadingMarkVisualPresentation.SolidRed
                                } else {
                                    ReadingMarkVisualPresentation.NeutralOutline
                                }
                            )
                        },
                        onClick = {
                            showMenu = false
                            onMarkAsRead()
                        }
                    )
                    // Acts as a toggle: when the status is already TO_READ, choosing it again
                    // calls onClearMarks instead of onMarkToRead. The same check drives the icon
                    // and the click, so they must change together or the icon will disagree with
                    // what the click does.
                    DropdownMenuItem(
                        text = { Text("Мне интересно") },
                        leadingIcon = {
                            ReadingMarkToggleVisual(
                                marked = readingStatus == BookReadingStatus.TO_READ,
                                presentation = if (readingStatus == BookReadingStatus.TO_READ) {
                                    ReadingMarkVisualPresentation.SolidBlue
                                } else {
                                    ReadingMarkVisualPresentation.NeutralOutline
                                }
                            )
                        },
                        onClick = {
                            showMenu = false
                            if (readingStatus == BookReadingStatus.TO_READ) {
                                onClearMarks()
                            } else {
                                onMarkToRead()
                            }
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Неинтересно") },
                        leadingIcon = {
                            ReadingMarkToggleVisual(
                                marked = readingStatus?.isNotInterested() == true,
                                presentation = if (readingStatus?.isNotInterested() == true) {
                                    ReadingMarkVisualPresentation.SolidPurple
                                } else {
                                    ReadingMarkVisualPresentation.NeutralOutline
                                }
                            )
                        },
                        onClick = {
                            showMenu = false
                            if (readingStatus?.isNotInterested() == true) {
                                onClearMarks()
                            } else {
                                onNotInterested()
                            }
                        }
                    )
                    // Passes the inverted flag, so the callback receives the wanted new state
                    // rather than a toggle request.
                    DropdownMenuItem(
                        text = { Text("Favorite") },
                        leadingIcon = {
                            Icon(
                                imageVector = if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error
                            )
                        },
                        onClick = {
                            showMenu = false
                            onFavoriteChange(!favorite)
                        }
                    )
                    // Only on Android, from isAndroid in BookView.
                    if (showShareAction) {
                        DropdownMenuItem(
                            text = { Text("Share") },
                            onClick = {
                                showMenu = false
                                onShare()
                            }
                        )
                    }
                    // Only on a platform whose name starts with "Java".
                    if (showViewFileAction) {
                        DropdownMenuItem(
                            text = { Text("View file") },
                            onClick = {
                                showMenu = false
                                onViewFile()
                            }
                        )
                    }
                    // The menu closes before onDelete starts its coroutine.
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        onClick = {
                            showMenu = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
}

/** Solid colours for a set mark; NeutralOutline is the unset look shared by every mark. */
private enum class ReadingMarkVisualPresentation { SolidRed, SolidBlue, SolidPurple, NeutralOutline }

/** A null status, like any status but READ, is not read. */
internal fun BookReadingStatus?.isRead(): Boolean = this == BookReadingStatus.READ

/**
 * Non-null receiver, so the menu calls it as `?.isNotInterested() == true`, which maps a null
 * status to false.
 */
internal fun BookReadingStatus.isNotInterested(): Boolean = this == BookReadingStatus.NOT_INTERESTED

// A filled dot in the mark's colour when set, an outlined dot when not.
@Composable
private fun ReadingMarkToggleVisual(
    marked: Boolean,
    presentation: ReadingMarkVisualPresentation,
) {
    // The three set marks use fixed colours that ignore the theme, while the unset look uses the
    // theme's outline colour.
    val color = when (presentation) {
        ReadingMarkVisualPresentation.SolidRed -> Color(0xFFC62828)
        ReadingMarkVisualPresentation.SolidBlue -> Color(0xFF1565C0)
        ReadingMarkVisualPresentation.SolidPurple -> Color(0xFF6A1B9A)
        ReadingMarkVisualPresentation.NeutralOutline -> MaterialTheme.colorScheme.outline
    }
    // Decorative only; contentDescription is null, so the menu item's text is what accessibility
    // services read.
    Icon(
        imageVector = if (marked) Icons.Filled.Circle else Icons.Outlined.Circle,
        contentDescription = null,
        tint = color,
    )
}

// Items of the compact reader top bar's overflow menu; every item closes the menu
// before running its action.
@Composable
@Suppress("FunctionName")
internal fun ColumnScope.CompactReaderMenuContent(
    onOpenLibrary: () -> Unit,
    onSearch: () -> Unit,
    readingStatus: BookReadingStatus?,
    onMarkAsRead: () -> Unit,
    onMarkAsToRead: () -> Unit,
    onRemoveFromLibrary: () -> Unit,
    onToggleFavorite: (Boolean) -> Unit,
    isFavorite: Boolean,
    showReferenceAction: Boolean,
    showExportPageAction: Boolean,
    onReferenceClick: () -> Unit,
    onExportPage: () -> Unit,
    onBookInfo: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // expanded belongs to the caller; clearing it first closes the menu before each action runs.
    DropdownMenuItem(
        text = { Text(strings.backToLibrary) },
        onClick = {
            expanded.value = false
            onOpenLibrary()
        },
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text(strings.searchLibrary) },
        onClick = {
            expanded.value = false
            onSearch()
        },
    )
    // This slot depends on the status: TO_READ offers mark as read, any other status or null
    // offers mark to read.
    if (readingStatus == BookReadingStatus.TO_READ) {
        DropdownMenuItem(
            text = { Text(strings.markAsRead) },
            onClick = {
                expanded.value = false
                onMarkAsRead()
            },
        )
    } else {
        DropdownMenuItem(
            text = { Text(strings.markToRead) },
            onClick = {
                expanded.value = false
                onMarkAsToRead()
            },
        )
    }
    DropdownMenuItem(
        text = { Text(strings.delete) },
        onClick = {
            expanded.value = false
            onRemoveFromLibrary()
        },
    )
    DropdownMenuItem(
        text = { Text(strings.markAsRead) },
        onClick = {
            expanded.value = false
            onMarkAsRead()
        },
    )
    // The label follows isFavorite, and the callback gets the inverted value as the wanted state.
    DropdownMenuItem(
        text = {
            val label = if (isFavorite) strings.removeFavorite else strings.addFavorite
            Text(label)
        },
        onClick = {
            expanded.value = false
            onToggleFavorite(!isFavorite)
        },
    )
    // A divider appears only when at least one optional action follows it; with neither shown, the
    // single divider before book info separates the groups.
    if (showReferenceAction || showExportPageAction) {
        HorizontalDivider()
    }
    if (showReferenceAction) {
        DropdownMenuItem(
            text = { Text("Reference") },
            onClick = {
                expanded.value = false
                onReferenceClick()
            },
        )
    }
    if (showExportPageAction) {
        DropdownMenuItem(
            text = { Text("Export page") },
            onClick = {
                expanded.value = false
                onExportPage()
            },
        )
    }
    // Always present, so book info is set apart from the rest.
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text(strings.bookInfo) },
        onClick = {
            expanded.value = false
            onBookInfo()
        },
    )
}

@Composable
private fun ColumnScope.ReadAloudEngineMenu(
    state: ReadAloudSettingsState,
    expanded: MutableState<Boolean>,
    onEngineSelected: (String?) -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Platform default") },
        onClick = {
            expanded.value = false
            onEngineSelected(null)
        },
    )
    state.engines.forEach { option: ReadAloudEngineOption ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                expanded.value = false
                onEngineSelected(option.id)
            },
        )
    }
}

@Composable
private fun ColumnScope.ReadAloudVoiceMenu(
    state: ReadAloudSettingsState,
    expanded: MutableState<Boolean>,
    onVoiceSelected: (String?) -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Auto (match first page)") },
        onClick = {
            expanded.value = false
            onVoiceSelected(null)
        },
    )
    state.voices.forEach { option: ReadAloudVoiceOption ->
        DropdownMenuItem(
            text = { Text("${option.label} (${option.localeTag})") },
            onClick = {
                expanded.value = false
                onVoiceSelected(option.id)
            },
        )
    }
}

/**
 * Replacing the value recomposes the top bar, whose status and favorite are read from it.
 */
internal fun MutableState<LibraryItem?>.setBookItem(item: LibraryItem?) {
    value = item
}

/**
 * Reading value inside composition subscribes the caller to changes.
 */
internal val State<ReadAloudState>.readAloudState: ReadAloudState
    get() = value

/**
 * Same read-through as readAloudState, for the settings flow.
 */
internal val State<ReadAloudSettingsState>.readAloudSettingsState: ReadAloudSettingsState
    get() = value

@Composable
private fun ReadAloudPanel(
    playing: Boolean,
    onPlayStop: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onSettings: () -> Unit,
) {
    // Full-width bar with elevation so it stands out from the reader above it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 4.dp
    ) {
        // Fixed 56 dp height with centred buttons: previous, play or stop, next and settings.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.SkipPrevious, contentDescription = strings.previousSentence)
            }
            // Icon and description both follow playing, so the button shows the action a click
            // will take.
            IconButton(onClick = onPlayStop) {
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) strings.stopReading else strings.startReading,
                )
            }
            IconButton(onClick = onForward) {
                Icon(Icons.Filled.SkipNext, contentDescription = strings.nextSentence)
            }
            IconButton(onClick = onSettings) {
                Icon(Icons.Filled.Settings, contentDescription = strings.readAloudSettings)
            }
        }
    }
}

/**
 * Dialog for choosing a read-aloud engine and voice. Choices apply at once through the callbacks,
 * and the Done button only closes the dialog.
 */
@Composable
private fun ReadAloudSettingsDialog(
    state: ReadAloudSettingsState,
    onDismiss: () -> Unit,
    onEngineSelected: (String?) -> Unit,
    onVoiceSelected: (String?) -> Unit,
) {
    // Menu open flags live inside the dialog, so they reset each time it is shown again.
    val engineMenuOpen = remember { mutableStateOf(false) }
    val voiceMenuOpen = remember { mutableStateOf(false) }
    // With no engine whose id equals selectedEngineId, for example after choosing the default
    // entry, the button shows systemDefault.
    val engineLabel = state.engines.firstOrNull { it.id == state.selectedEngineId }?.label ?: strings.systemDefault
    // A voice shows as "label (localeTag)", the same format as its menu item, so the button
    // matches the chosen entry; with no match it falls back to the auto-Russian label.
    val voiceLabel = state.voices.firstOrNull { it.id == state.selectedVoiceId }
        ?.let { "${it.label} (${it.localeTag})" }
        ?: strings.autoRussian

    // Tapping outside and tapping Done both call onDismiss, which clears the flag in BookView.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(strings.done)
            }
        },
        title = { Text(strings.readAloudSettings) },
        text = {
            ReadAloudSettingsContent(
                state = state,
                showEngineMenu = engineMenuOpen,
                engineLabel = engineLabel,
                onEngineSelected = onEngineSelected,
                showVoiceMenu = voiceMenuOpen,
                voiceLabel = voiceLabel,
                onVoiceSelected = onVoiceSelected,
            )
        }
    )
}

// Body of the read-aloud settings: engine and voice pickers, loading indicator and error message.
@Composable
private fun ReadAloudSettingsContent(
    state: ReadAloudSettingsState,
    showEngineMenu: MutableState<Boolean>,
    engineLabel: String,
    onEngineSelected: (String?) -> Unit,
    showVoiceMenu: MutableState<Boolean>,
    voiceLabel: String,
    onVoiceSelected: (String?) -> Unit,
) {
    // Engine picker, voice picker, then a loading row and an error line that appear only when they
    // apply.
    Column(
    ) {
        Text(
            text = strings.ttsEngine,
            style = MaterialTheme.typography.labelMedium,
        )
        Box(contentAlignment = Alignment.TopStart) {
            // The engine button is always enabled, even while voices load.
            TextButton(onClick = { showEngineMenu.value = true }) {
                Text(engineLabel)
            }
            DropdownMenu(
                expanded = showEngineMenu.value,
                onDismissRequest = { showEngineMenu.value = false },
            ) {
                // The default entry reports null; the callback runs before the menu closes, which
                // is the reverse of the top bar's order.
                DropdownMenuItem(
                    text = { Text(strings.systemDefault) },
                    onClick = {
                        onEngineSelected(null)
                        showEngineMenu.value = false
                    },
                )
                // One entry per engine, labelled by its label and reporting its id.
                state.engines.forEach { engine ->
                    DropdownMenuItem(
                        text = { Text(engine.label) },
                        onClick = {
                            onEngineSelected(engine.id)
                            showEngineMenu.value = false
                        },
                    )
                }
            }
        }
        Text(
            text = strings.offlineVoice,
            style = MaterialTheme.typography.labelMedium,
        )
        Box(contentAlignment = Alignment.TopStart) {
            // Disabled while loading or with no voices, so the voice menu cannot open until the
            // list has entries.
            TextButton(
                onClick = { showVoiceMenu.value = true },
                enabled = !state.loading && state.voices.isNotEmpty(),
            ) {
                Text(voiceLabel)
            }
            DropdownMenu(
                expanded = showVoiceMenu.value,
                onDismissRequest = { showVoiceMenu.value = false },
            ) {
                // Like the engine menu's default, the automatic entry reports null rather than a
                // voice name.
                DropdownMenuItem(
                    text = { Text(strings.autoRussian) },
                    onClick = {
                        onVoiceSelected(null)
                        showVoiceMenu.value = false
                    },
                )
                // Each voice shows its label with its locale tag, the same format voiceLabel uses
                // for the button.
                state.voices.forEach { voice ->
                    DropdownMenuItem(
                        text = { Text("${voice.label} (${voice.localeTag})") },
                        onClick = {
                            onVoiceSelected(voice.id)
                            showVoiceMenu.value = false
                        },
                    )
                }
            }
        }
        // Shown only while state.loading is true, next to the still disabled voice button.
        if (state.loading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator()
                Text(
                    text = strings.loadingVoices,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        // Any message from the settings state is shown in the error colour; with null nothing is
        // drawn.
        state.message?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
