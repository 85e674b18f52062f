package net.sylerio.toread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.sylerio.toread.fb2.Fb2Book

/**
 * Book info for one library file: the book's details and contents, with its last reading position,
 * bookmarks and notes from the library.
 */
@Composable
fun BookInfoScreen(
    fileId: String,
    book: Fb2Book,
    onImage: (ViewedBookImage) -> Unit,
    onBack: () -> Unit,
) {
    val stats = remember(book) { BookStats.from(book) }
    val chapters = remember(book) { flattenSections(book.sections) }
    // -1 until a chapter is chosen, so no row is bold at first.
    var selectedChapter by remember(book) { mutableIntStateOf(-1) }
    // Null while loading.
    var extras by remember(fileId) { mutableStateOf<BookInfoExtras?>(null) }

    LaunchedEffect(fileId) {
        extras = loadBookInfoExtras(fileId)
    }

    Scaffold(
        topBar = {
            ThemedTopBarSurface {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.semantics { contentDescription = strings.backToReader },
                    ) {
                        BackIcon()
                    }
                    Text(
                        text = strings.bookInfo,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        },
    ) { padding ->
        // The details above, the chosen chapter's text below; the book's title until one is chosen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(readerBackground())
                .padding(horizontal = 14.dp),
        ) {
            DetailsPane(
                book = book,
                stats = stats,
                chapters = chapters,
                selectedChapter = selectedChapter,
                onChapterSelected = { selectedChapter = it },
                extras = extras,
                onImageOpen = onImage,
                modifier = Modifier.weight(1f),
            )
            ReaderPane(book, chapters.getOrNull(selectedChapter)?.section, Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * The position comes from the reading state; bookmarks and notes from the repositories of the
 * file's body cluster. A file without a cluster has none.
 */
private suspend fun loadBookInfoExtras(fileId: String): BookInfoExtras {
    val position = loadLibraryReadingPosition(fileId)
    return withLibrary { db ->
        val clusterId = db.files.get(fileId)?.bodyClusterId
        BookInfoExtras(
            bookmarks = clusterId?.let { db.bookmarks.listForBodyCluster(it) }.orEmpty().map {
                BookmarkInfo(it.title, it.selectedTextSnapshot, it.anchor.progress, it.updatedAt)
            },
            notes = clusterId?.let { db.notes.listForBodyCluster(it) }.orEmpty().map {
                NoteInfo(it.text, it.anchor.progress, it.updatedAt)
            },
            lastReadingPosition = position,
        )
    }
}

/**
 * Last reading position, bookmarks and notes; each shows the loading text while extras is null.
 */
@Composable
internal fun BookInfoExtrasSection(extras: BookInfoExtras?) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionLabel(strings.lastReadingPosition)
        InfoCard {
            val position = extras?.lastReadingPosition
            when {
                extras == null -> Text(strings.loading)
                position == null -> Text(strings.noSavedPosition)
                else -> {
                    DetailLine(strings.listItem, position.itemIndex.toString())
                    DetailLine(strings.scrollOffset, position.scrollOffset.toString())
                }
            }
        }

        SectionLabel(strings.bookmarks)
        InfoCard {
            when {
                extras == null -> Text(strings.loading)
                extras.bookmarks.isEmpty() -> Text(strings.noBookmarks)
                else -> extras.bookmarks.forEach { bookmark ->
                    // An untitled bookmark is listed as "Bookmark"; its text shows when it has one.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(bookmark.title ?: strings.bookmark, fontWeight = FontWeight.Bold)
                        bookmark.selectedText?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        ProgressText(bookmark.progress)
                    }
                }
            }
        }

        SectionLabel(strings.notes)
        InfoCard {
            when {
                extras == null -> Text(strings.loading)
                extras.notes.isEmpty() -> Text(strings.noNotes)
                else -> extras.notes.forEach { note ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(note.text, style = MaterialTheme.typography.bodyMedium)
                        ProgressText(note.progress)
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = quietCardColors(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

@Composable
private fun ProgressText(progress: Double?) {
    Text(
        text = strings.progressLabel(progress),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * A label above its value, as in the metadata card.
 */
@Composable
internal fun DetailLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A large value over its small label, one of the statistics row.
 */
@Composable
internal fun StatBlock(label: String, value: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
internal fun Chip(text: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Counts below 1000 stay whole; larger ones are cut to one decimal of K or M, so 12_345 shows as
 * "12.3K" and 2_000_000 as "2M".
 */
internal fun Int.formatCompact(): String = when {
    this < 1_000 -> toString()
    this < 1_000_000 -> compactIn(1_000, "K")
    else -> compactIn(1_000_000, "M")
}

private fun Int.compactIn(unit: Int, suffix: String): String {
    val tenths = this / (unit / 10)
    return if (tenths % 10 == 0) "${tenths / 10}$suffix" else "${tenths / 10}.${tenths % 10}$suffix"
}
