package net.sylerio.toread

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.sylerio.toread.storage.BookReadingStatus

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
    showFullscreenAction: Boolean,
    onReferenceClick: () -> Unit,
    onExportPage: () -> Unit,
    onBookInfo: () -> Unit,
    expanded: MutableState<Boolean>,
) {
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
    // Only TO_READ offers "mark as read". Any other status, including null when none is known,
    // offers "mark as to read" instead.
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
    // The callback gets the wanted new state, the negation of isFavorite. The label names the
    // action, not the current state.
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
    // One divider is drawn, and only when at least one of the two optional items below follows it,
    // so the menu never shows an empty section.
    if (showReferenceAction || showFullscreenAction) {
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
    if (showFullscreenAction) {
        DropdownMenuItem(
            text = { Text("Export page") },
            onClick = {
                expanded.value = false
                onExportPage()
            },
        )
    }
    // Book info always stays last, set apart by its own divider.
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text(strings.bookInfo) },
        onClick = {
            expanded.value = false
            onBookInfo()
        },
    )
}
