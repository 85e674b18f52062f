package net.sylerio.toread

import android.graphics.BitmapFactory
import android.text.format.DateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.sylerio.toread.storage.BookReadingStatus

private const val LibraryPageSize = 50
private const val RecentlyAddedLimit = 50
private const val SearchResultLimit = 100

/** Pages are loaded while the last visible row is this close to the end of the list. */
private const val PageLoadDistance = 5

/**
 * The library list: one filter over the loaded pages (or over the search results while a search is
 * shown), each book with its own menu, and the library options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LibraryScreen(
    library: AppState.Library,
    progress: LibraryScanProgress?,
    hiddenFileIds: Set<String>,
    onOpen: (AppState) -> Unit,
    onScan: () -> Unit,
    onScanPath: (String) -> Unit,
    onDelete: (LibraryDeleteRequest, () -> Unit, () -> Unit) -> Unit,
    onThemeToggle: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val items = remember { mutableStateOf(library.items) }
    val nextOffset = remember { mutableStateOf(0) }
    val endReached = remember { mutableStateOf(false) }
    val loadingPage = remember { mutableStateOf(false) }
    val message = remember(library) { mutableStateOf(library.message) }
    val recentlyAddedItems = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val coverCache = remember { mutableStateMapOf<String, LibraryCover?>() }
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val searchFocused = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Books hidden here while their delete waits for the undo window.
    val locallyHidden = remember { mutableStateOf<Set<String>>(emptySet()) }
    var filter by remember { mutableStateOf(LibraryFilter.RecentlyAdded) }
    var filterMenuOpen by remember { mutableStateOf(false) }
    var optionsOpen by remember { mutableStateOf(false) }
    var scanDownloads by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    val searchActive = searching.value
    val hidden = hiddenFileIds + locallyHidden.value
    val visibleItems = filter
        .apply(if (searchActive) searchResults.value else items.value, recentlyAddedItems.value, searchActive)
        .filter { it.fileId !in hidden }

    LaunchedEffect(Unit) { scanDownloads = runCatching { loadScanDownloadsAutomatically() }.getOrDefault(false) }
    // A new library state (after a scan, for example) loads the list again from its first page; the
    // rows shown stay until that page replaces them.
    LaunchedEffect(library) {
        recentlyAddedItems.value = loadRecentlyAdded(coverCache)
        nextOffset.value = 0
        endReached.value = false
        loadPage(coverCache, loadingPage, items, nextOffset, endReached, message)
    }
    val nearEnd by remember {
        derivedStateOf {
            val layout = listState.layoutInfo
            (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >= layout.totalItemsCount - PageLoadDistance
        }
    }
    // Filters pick from the loaded pages, so pages keep loading while the list's end is in view (or
    // while the filter has nothing to show yet).
    val wantsPage = nearEnd || visibleItems.isEmpty()
    LaunchedEffect(wantsPage, items.value.size, endReached.value, filter, searchActive) {
        if (wantsPage && !endReached.value && !searchActive && filter.usesPagedLibrary && nextOffset.value > 0) {
            loadNextPageIfIdle(coverCache, loadingPage, items, nextOffset, endReached, message)
        }
    }

    fun launchBusy(block: suspend () -> Unit) {
        if (busy.value) return
        scope.launch {
            busy.value = true
            try {
                block()
            } finally {
                busy.value = false
            }
        }
    }

    fun setStatus(item: LibraryItem, status: BookReadingStatus, statusMessage: String) = launchBusy {
        applyReadingStatus(
            searchActive, items, searchResults, recentlyAddedItems, message, searching, searchText,
            coverCache, loadingPage, nextOffset, endReached, item, status, statusMessage,
        )
    }

    fun actionsFor(item: LibraryItem) = LibraryItemActions(
        onOpen = {
            if (!busy.value) {
                scope.launch {
                    openLibraryItem(onOpen, busy, item, visibleItems, library, coverCache, items, searchResults, message)
                }
            }
        },
        onMarkAsRead = { setStatus(item, BookReadingStatus.READ, strings.markedAsRead(item.title)) },
        onMarkAsUnread = { setStatus(item, BookReadingStatus.NEW, strings.markedAsUnread(item.title)) },
        onRemoveMarks = { setStatus(item, BookReadingStatus.NEW, strings.removedMarks(item.title)) },
        onMarkToRead = { setStatus(item, BookReadingStatus.TO_READ, strings.markedToRead(item.title)) },
        onNotInterested = {
            if (!busy.value) {
                scope.launch {
                    markNotInterested(
                        item, busy, searchActive, items, searchResults, recentlyAddedItems, message, searching,
                        searchText, coverCache, loadingPage, nextOffset, endReached,
                    )
                }
            }
        },
        onFavoriteChange = { favorite ->
            if (!busy.value) {
                scope.launch {
                    toggleFavorite(
                        favorite, item, busy, searchActive, items, searchResults, recentlyAddedItems, message,
                        searching, searchText, coverCache, loadingPage, nextOffset, endReached,
                    )
                }
            }
        },
        onDelete = {
            onDelete(
                LibraryDeleteRequest(item.fileId, item.title),
                { locallyHidden.value = locallyHidden.value + item.fileId },
                { locallyHidden.value = locallyHidden.value - item.fileId },
            )
        },
    )

    fun search() {
        val query = searchText.value
        if (query.isBlank()) return
        scope.launch { runSearch(query, searchResults, searching, coverCache, message) }
    }

    val searchKeys = remember(focusManager) {
        SearchKeyHandler(searchText, searchResults, searching, searchFocused, focusManager)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(filter.label(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    Box {
                        IconButton(onClick = { filterMenuOpen = true }) {
                            Icon(Icons.Default.FilterList, contentDescription = strings.chooseLibraryFilter)
                        }
                        DropdownMenu(expanded = filterMenuOpen, onDismissRequest = { filterMenuOpen = false }) {
                            LibraryFilter.entries.forEach { entry ->
                                DropdownMenuItem(
                                    text = { Text(entry.label()) },
                                    leadingIcon = { RadioButton(selected = entry == filter, onClick = null) },
                                    onClick = {
                                        filter = entry
                                        filterMenuOpen = false
                                    },
                                )
                            }
                        }
                    }
                    IconButton(onClick = onScan) {
                        Icon(Icons.Default.CreateNewFolder, contentDescription = strings.scanFolder)
                    }
                    Box {
                        IconButton(onClick = { optionsOpen = true }) {
                            Icon(Icons.Default.Settings, contentDescription = strings.libraryOptions)
                        }
                        DropdownMenu(expanded = optionsOpen, onDismissRequest = { optionsOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(strings.theme) },
                                leadingIcon = { Icon(Icons.Default.Brightness6, contentDescription = null) },
                                onClick = {
                                    optionsOpen = false
                                    onThemeToggle()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(strings.scanDownloadsAutomatically) },
                                leadingIcon = { Checkbox(checked = scanDownloads, onCheckedChange = null) },
                                onClick = {
                                    val next = !scanDownloads
                                    scanDownloads = next
                                    scope.launch { persistScanDownloads(next) }
                                    // Turning it on scans Downloads at once.
                                    if (next && progress == null) {
                                        message.value = strings.scanningDownloads
                                        onScanPath(downloadsPath())
                                    }
                                },
                            )
                            HorizontalDivider()
                            Text(
                                strings.locale,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.outline,
                            )
                            DropdownMenuItem(
                                text = { Text(strings.systemLocale) },
                                leadingIcon = { RadioButton(selected = selectedAppLocaleTag == null, onClick = null) },
                                onClick = {
                                    optionsOpen = false
                                    selectedAppLocaleTag = null
                                    scope.launch { resetAppLocaleTag() }
                                },
                            )
                            availableAppLanguages.forEach { language ->
                                DropdownMenuItem(
                                    text = { Text(strings.appLanguageName(language)) },
                                    leadingIcon = {
                                        RadioButton(selected = selectedAppLocaleTag == language.localeTag, onClick = null)
                                    },
                                    onClick = {
                                        optionsOpen = false
                                        selectedAppLocaleTag = language.localeTag
                                        scope.launch { persistLanguage(language) }
                                    },
                                )
                            }
                            DropdownMenuItem(text = { Text(strings.appVersion(AppVersionDisplay)) }, onClick = {}, enabled = false)
                        }
                    }
                },
                colors = themedTopAppBarColors(),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(readerBackground()),
        ) {
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .onFocusChanged { searchFocused.value = it.isFocused }
                    .onPreviewKeyEvent { event ->
                        // Enter with text searches; every other key goes to the search key handler.
                        if (event.type == KeyEventType.KeyDown && isEnterKey(event.key) && searchText.value.isNotBlank()) {
                            search()
                            true
                        } else {
                            searchKeys(event)
                        }
                    },
                placeholder = { Text(strings.searchLibrary) },
                leadingIcon = {
                    if (searchFocused.value || searchActive) {
                        IconButton(onClick = closeSearchCallback(focusManager, searchText, searchResults, searching, searchFocused)) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.closeSearch)
                        }
                    } else {
                        Icon(Icons.Default.Search, contentDescription = null)
                    }
                },
                trailingIcon = {
                    if (searchText.value.isNotEmpty()) {
                        IconButton(onClick = clearSearchCallback(searchText, searchResults, searching)) {
                            Icon(Icons.Default.Clear, contentDescription = strings.clearSearch)
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            progress?.let {
                Text(
                    text = it.toLibraryProgressLine(),
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            message.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (busy.value || loadingPage.value || progress != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
            }
            if (visibleItems.isEmpty()) {
                if (!loadingPage.value) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (searchActive) {
                            Text(strings.noMatches, style = MaterialTheme.typography.titleMedium)
                        } else {
                            Text(strings.noBooksIn(filter.label()), style = MaterialTheme.typography.titleMedium)
                            Text(strings.scanFolderOrChooseFilter, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(visibleItems, key = { it.fileId }) { item ->
                        LibraryItemCard(item, coverCache[item.fileId], actionsFor(item))
                    }
                }
            }
        }
    }
}

@Composable
private fun LibraryItemCard(item: LibraryItem, cover: LibraryCover?, actions: LibraryItemActions) {
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        onClick = actions.onOpen,
        modifier = Modifier.fillMaxWidth(),
        colors = quietCardColors(),
        shape = RoundedCornerShape(8.dp),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val bitmap = remember(cover) {
                cover?.let { runCatching { BitmapFactory.decodeByteArray(it.image, 0, it.image.size)?.asImageBitmap() }.getOrNull() }
            }
            if (bitmap != null) {
                Image(bitmap, contentDescription = null, modifier = Modifier.size(width = 48.dp, height = 72.dp), contentScale = ContentScale.Crop)
            } else {
                Spacer(Modifier.width(48.dp).height(72.dp).background(MaterialTheme.colorScheme.surfaceVariant))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    item.authors.joinToString(", ").ifBlank { strings.unknownAuthor },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                item.lastReadAt?.let { lastReadAt ->
                    Text(
                        "${strings.lastReadPrefix} ${DateFormat.getDateFormat(LocalContext.current).format(Date(lastReadAt))}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        strings.readingStatus(item.readingStatus),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    if (item.favorite) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = strings.favorite,
                            modifier = Modifier.padding(start = 6.dp).size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = strings.bookMenuFor(item.title))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    val menuActions = buildList<Pair<String, () -> Unit>> {
                        add(strings.open to actions.onOpen)
                        if (item.readingStatus == BookReadingStatus.READ) {
                            add(strings.markAsUnread to actions.onMarkAsUnread)
                        } else {
                            add(strings.markAsRead to actions.onMarkAsRead)
                        }
                        if (item.readingStatus == BookReadingStatus.TO_READ) {
                            add(strings.removeToRead to actions.onRemoveMarks)
                        } else {
                            add(strings.markToRead to actions.onMarkToRead)
                        }
                        if (item.readingStatus != BookReadingStatus.NOT_INTERESTED) {
                            add(strings.notInterested to actions.onNotInterested)
                        }
                        // Read and to-read have their own way back above.
                        if (item.readingStatus == BookReadingStatus.READING || item.readingStatus == BookReadingStatus.NOT_INTERESTED) {
                            add(strings.removeMarks to actions.onRemoveMarks)
                        }
                        if (item.favorite) {
                            add(strings.removeFavorite to { actions.onFavoriteChange(false) })
                        } else {
                            add(strings.addFavorite to { actions.onFavoriteChange(true) })
                        }
                        add(strings.delete to actions.onDelete)
                    }
                    menuActions.forEach { (label, onClick) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                menuOpen = false
                                onClick()
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun LoadingScreen(message: String) {
    Box(Modifier.fillMaxSize().background(readerBackground()), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            CircularProgressIndicator()
            Text(message, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun ErrorScreen(message: String, onAction: () -> Unit) {
    Box(Modifier.fillMaxSize().background(readerBackground()).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(strings.libraryError, style = MaterialTheme.typography.titleLarge)
            Text(message, style = MaterialTheme.typography.bodyLarge)
            Button(onClick = onAction) {
                Text(strings.retry)
            }
        }
    }
}

/** Scanned of the total (when the scan has counted it) with the percent done, then the import counters. */
private fun LibraryScanProgress.toLibraryProgressLine(): String {
    val scanned = totalFiles?.let { total ->
        strings.scannedProgress(scannedFiles, total, if (total == 0) 0 else scannedFiles * 100 / total)
    } ?: strings.scannedBooks(scannedFiles)
    return "$scanned. ${strings.importedSkippedFailed(importedFiles, skippedFiles, failedFiles)}"
}

private fun LibraryFilter.label(): String = when (this) {
    LibraryFilter.ReadingNow -> strings.filterReadingNow
    LibraryFilter.RecentlyAdded -> strings.filterRecentlyAdded
    LibraryFilter.MyLibrary -> strings.filterMyLibrary
    LibraryFilter.ToRead -> strings.filterToRead
    LibraryFilter.Favorites -> strings.favorite
    LibraryFilter.Read -> strings.filterRead
    LibraryFilter.NotInterested -> strings.notInterested
}

/**
 * Loads the page at nextOffset; the page at offset 0 replaces the list, later pages extend it. A
 * short page marks the end of the library.
 */
internal suspend fun loadPage(
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    items: MutableState<List<LibraryItem>>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    if (endReached.value) return
    loadingPage.value = true
    try {
        val offset = nextOffset.value
        val page = loadLibraryItemsPage(LibraryPageSize, offset)
        cacheCovers(coverCache, page)
        items.value = if (offset == 0) page else items.value + page
        nextOffset.value = offset + page.size
        endReached.value = page.size < LibraryPageSize
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        message.value = error.message ?: strings.couldNotLoadLibrary
    } finally {
        loadingPage.value = false
    }
}

/**
 * Writes the new status and, once it is stored, reloads the lists the library shows, so every filter
 * sees the book where it now belongs.
 */
internal suspend fun applyReadingStatus(
    searchActive: Boolean,
    items: MutableState<List<LibraryItem>>,
    searchResults: MutableState<List<LibraryItem>>,
    recentlyAddedItems: MutableState<List<LibraryItem>>,
    message: MutableState<String?>,
    searching: MutableState<Boolean>,
    searchText: MutableState<String>,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
    item: LibraryItem,
    status: BookReadingStatus,
    statusMessage: String,
) {
    val updated = runCatching { markLibraryReadingStatus(item.fileId, status) }.getOrDefault(false)
    if (!updated) {
        message.value = strings.couldNotUpdate(item.title)
        return
    }
    reloadLibrary(searchActive, items, searchResults, recentlyAddedItems, message, searching, searchText, coverCache, loadingPage, nextOffset, endReached)
    message.value = statusMessage
}

/**
 * Like applyReadingStatus, for the favourite mark.
 */
internal suspend fun applyFavorite(
    searchActive: Boolean,
    items: MutableState<List<LibraryItem>>,
    searchResults: MutableState<List<LibraryItem>>,
    recentlyAddedItems: MutableState<List<LibraryItem>>,
    message: MutableState<String?>,
    searching: MutableState<Boolean>,
    searchText: MutableState<String>,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
    item: LibraryItem,
    favorite: Boolean,
    statusMessage: String,
) {
    val updated = runCatching { markLibraryFavorite(item.fileId, favorite) }.getOrDefault(false)
    if (!updated) {
        message.value = strings.couldNotUpdate(item.title)
        return
    }
    reloadLibrary(searchActive, items, searchResults, recentlyAddedItems, message, searching, searchText, coverCache, loadingPage, nextOffset, endReached)
    message.value = statusMessage
}

/**
 * Reloads as many rows as are loaded now (at least one page), the recently added list and, while a
 * search is shown, its results.
 */
private suspend fun reloadLibrary(
    searchActive: Boolean,
    items: MutableState<List<LibraryItem>>,
    searchResults: MutableState<List<LibraryItem>>,
    recentlyAddedItems: MutableState<List<LibraryItem>>,
    message: MutableState<String?>,
    searching: MutableState<Boolean>,
    searchText: MutableState<String>,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    loadingPage: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    endReached: MutableState<Boolean>,
) {
    recentlyAddedItems.value = loadRecentlyAdded(coverCache)
    loadingPage.value = true
    try {
        val limit = maxOf(nextOffset.value, LibraryPageSize)
        val reloaded = loadLibraryItemsPage(limit, 0)
        cacheCovers(coverCache, reloaded)
        items.value = reloaded
        nextOffset.value = reloaded.size
        endReached.value = reloaded.size < limit
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        message.value = error.message ?: strings.couldNotLoadLibrary
    } finally {
        loadingPage.value = false
    }
    if (searchActive) runSearch(searchText.value, searchResults, searching, coverCache, message)
}

/** An empty list when the load fails; a cancelled load throws, so it never overwrites a newer one. */
private suspend fun loadRecentlyAdded(coverCache: SnapshotStateMap<String, LibraryCover?>): List<LibraryItem> =
    try {
        loadRecentlyAddedLibraryItems(RecentlyAddedLimit).also { cacheCovers(coverCache, it) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        emptyList()
    }

private suspend fun runSearch(
    query: String,
    searchResults: MutableState<List<LibraryItem>>,
    searching: MutableState<Boolean>,
    coverCache: SnapshotStateMap<String, LibraryCover?>,
    message: MutableState<String?>,
) {
    try {
        val results = searchLibraryItems(query.trim(), SearchResultLimit)
        cacheCovers(coverCache, results)
        searchResults.value = results
        searching.value = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        message.value = strings.searchFailed
    }
}

private fun cacheCovers(coverCache: SnapshotStateMap<String, LibraryCover?>, items: List<LibraryItem>) {
    items.forEach { item -> coverCache[item.fileId] = item.coverImage?.let { LibraryCover(it, item.coverImageMimeType) } }
}

/** Empties the search field and its results; the field stays open. */
fun clearSearch(
    searchText: MutableState<String>,
    searchResults: MutableState<List<LibraryItem>>,
    searching: MutableState<Boolean>,
) {
    searchText.value = ""
    searchResults.value = emptyList()
    searching.value = false
}

/** Ends the search: clears it and takes the focus off the field. */
fun closeSearch(
    focusManager: FocusManager,
    searchText: MutableState<String>,
    searchResults: MutableState<List<LibraryItem>>,
    searching: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
) {
    clearSearch(searchText, searchResults, searching)
    focusManager.clearFocus()
    searchFocused.value = false
}

internal fun isEnterKey(key: Key): Boolean = key == Key.Enter || key == Key.NumPadEnter
