package net.sylerio.toread

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.storage.BookReadingStatus

/**
 * Reader screen for one book: loads the library entry, restores and saves the reading
 * position, marks the book as read at its end and follows the read-aloud sentence.
 */
@Composable
fun BookView(
    fileId: String,
    book: Fb2Book,
    onImageOpen: (ViewedBookImage) -> Unit,
    onThemeToggle: () -> Unit,
    onBookInfo: () -> Unit,
    onDeleted: (String) -> Unit,
    onDeleteRequested: (LibraryDeleteRequest, onDeleted: () -> Unit, onCancel: () -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    val stats = remember(book) { BookStats.from(book) }
    val contentPlan = remember(book) { buildReaderContentPlan(book) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val restoredFileId = remember(fileId) { mutableStateOf(false) }
    val libraryItem = remember(fileId) { mutableStateOf<LibraryItem?>(null) }
    val markedAsReadFileId = remember(fileId) { mutableStateOf(false) }
    val highlightReadAloud = remember(fileId) { mutableStateOf(false) }
    val showReadAloudSettings = remember(fileId) { mutableStateOf(false) }
    val readAloudState by ReadAloudPlatform.state.collectAsState()
    val readAloudSettingsState by ReadAloudPlatform.settingsState.collectAsState()
    val platformName = getPlatform().name
    val isAndroid = platformName.startsWith("Android")
    val isDesktopJava = platformName.startsWith("Java")
    val showReadAloudSection = ReadAloudPlatform.isSupported && contentPlan.sentences.isNotEmpty()
    // An index outside the sentence list gives no active item.
    val activeReadAloudItem = readAloudState.sentenceIndex?.let { sentenceIndex ->
        contentPlan.sentences.getOrNull(sentenceIndex)
    }
    val highlightedReadAloudItem = activeReadAloudItem
        ?.takeIf { highlightReadAloud.value && readAloudState.active }

    LaunchedEffect(fileId) {
        val item = loadLibraryItem(fileId)
        libraryItem.value = item
        // Seeding this from a READ entry keeps the end check from marking it again.
        markedAsReadFileId.value = item?.readingStatus == BookReadingStatus.READ
        // Opening a NEW book moves it to READING.
        if (item?.readingStatus == BookReadingStatus.NEW &&
            markLibraryReadingStatus(fileId, BookReadingStatus.READING)
        ) {
            // The entry is reloaded after the write. If the reload finds nothing, the local copy
            // is updated instead.
            libraryItem.value =
                loadLibraryItem(fileId) ?: item.copy(readingStatus = BookReadingStatus.READING)
        }
    }

    // Read-aloud stops when this screen leaves or the file changes.
    DisposableEffect(fileId) {
        onDispose {
            ReadAloudPlatform.stop()
        }
    }

    LaunchedEffect(fileId) {
        val position = loadLibraryReadingPosition(fileId)
        if (position != null) {
            listState.scrollToItem(position.itemIndex, position.scrollOffset)
        }
        restoredFileId.value = true
    }

    // Positions are ignored until the saved one is restored, or the initial top-of-list position
    // would overwrite it. A position is saved only after scrolling has rested for 750 ms.
    LaunchedEffect(fileId, listState) {
        snapshotFlow {
            ReadingPosition(
                itemIndex = listState.firstVisibleItemIndex,
                scrollOffset = listState.firstVisibleItemScrollOffset,
            )
        }
            .filter { restoredFileId.value }
            .distinctUntilChanged()
            .debounce(750)
            .collect { position ->
                saveLibraryReadingPosition(fileId, position)
            }
    }

    LaunchedEffect(fileId, listState) {
        snapshotFlow {
            val layout = listState.layoutInfo
            val lastVisibleIndex = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With no items, lastVisibleIndex is -1 and would equal totalItemsCount - 1, so the
            // count check stops an empty list from counting as read. With 10 items, the end is
            // reached when item 9 is visible.
            layout.totalItemsCount > 0 && lastVisibleIndex >= layout.totalItemsCount - 1
        }
            .filter { restoredFileId.value && !markedAsReadFileId.value && libraryItem.value != null }
            .collect { atEnd ->
                if (atEnd && markLibraryReadingStatus(fileId, BookReadingStatus.READ)) {
                    // This flag is set only when marking succeeded, so a failed write is tried
                    // again on the next layout change.
                    markedAsReadFileId.value = true
                    libraryItem.value = libraryItem.value?.copy(readingStatus = BookReadingStatus.READ)
                }
            }
    }

    // This reruns on each new sentence. It does nothing unless highlighting is on and read-aloud
    // is active.
    LaunchedEffect(readAloudState.sentenceIndex) {
        val item = highlightedReadAloudItem ?: return@LaunchedEffect
        // The sentence's item is saved with offset 0, so reopening the book starts at the spoken
        // paragraph.
        saveLibraryReadingPosition(fileId, ReadingPosition(item.itemIndex, 0))
        val visibleAlready = listState.layoutInfo.visibleItemsInfo.any { it.index == item.itemIndex }
        // This avoids jumping the list while the sentence is already on screen.
        if (visibleAlready) return@LaunchedEffect
        listState.animateScrollToItem(item.itemIndex)
    }

    Scaffold(
        topBar = {
            bookViewTopBar(
                book,
                onThemeToggle,
                scope,
                fileId,
                listState,
                onBookInfo,
                libraryItem,
                markedAsReadFileId,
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
        bookViewContent(
            book,
            stats,
            listState,
            contentPlan,
            highlightedReadAloudItem,
            onImageOpen,
            readAloudState,
            highlightReadAloud,
            showReadAloudSettings,
            padding

        )
    }

    if (showReadAloudSettings.value) {
        val dismissReadAloudSettings = remember(showReadAloudSettings) {
            { showReadAloudSettings.value = false }
        }
        val selectEngine = remember {
            { engineId: String -> ReadAloudPlatform.selectEngine(engineId) }
        }
        val selectVoice = remember {
            { voiceId: String -> ReadAloudPlatform.selectVoice(voiceId) }
        }
        ReadAloudSettingsDialog(
            state = readAloudSettingsState,
            onDismiss = dismissReadAloudSettings,
            onSelectEngine = selectEngine,
            onSelectVoice = selectVoice,
        )
    }
}
