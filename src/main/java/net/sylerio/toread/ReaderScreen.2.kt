package net.sylerio.toread

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sylerio.toread.storage.BookReadingStatus

/**
 * A null readingStatus means the book has no reading mark, and every mark item then shows a
 * neutral outline.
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
    // This is local UI state only; nothing outside this bar can open or close the menu.
    var showMenu by remember { mutableStateOf(false) }

    ThemedTopBarSurface {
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

            // weight(1f) gives the title all the width the icons leave, pushing them to the end.
            // maxLines = 1 keeps a long title from growing past the fixed 48.dp row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )

            IconButton(onClick = onThemeToggle) {
                ThemeToggleIcon()
            }

            if (showReadAloudAction) {
                IconButton(onClick = onReadAloud) {
                    Icon(
                        imageVector = Icons.Default.RecordVoiceOver,
                        contentDescription = "Read aloud"
                    )
                }
            }

            // The Box anchors the DropdownMenu to the overflow button, so the menu opens from that
            // button.
            Box {
                IconButton(onClick = { showMenu = true }) {
                    MoreActionsIcon()
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Every item sets showMenu to false before calling its action, so the menu
                    // never stays open after a choice.
                    DropdownMenuItem(
                        text = { Text("Book info") },
                        onClick = {
                            showMenu = false
                            onBookInfo()
                        }
                    )
                    // Unlike the two items below, this one always calls onMarkAsRead, even when it
                    // is already marked. isExplicitlyReadAndNotFalse is called on the nullable
                    // status without `?.`, so it must take a nullable receiver and handle null
                    // itself.
                    DropdownMenuItem(
                        text = { Text("Mark as read") },
                        leadingIcon = {
                            ReadingMarkToggleVisual(
                                marked = readingStatus.isExplicitlyReadAndNotFalse(),
                                presentation = if (readingStatus.isExplicitlyReadAndNotFalse()) {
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
                    // Acts as a toggle: when the status is already MAYBE or INTERESTING, choosing
                    // it again calls onClearMarks instead of onMarkToRead. The same two-value
                    // check drives the icon and the click, so they must change together or the
                    // icon will disagree with what the click does.
                    DropdownMenuItem(
                        text = { Text("Мне интересно") },
                        leadingIcon = {
                            ReadingMarkToggleVisual(
                                marked = readingStatus == BookReadingStatus.MAYBE ||
                                        readingStatus == BookReadingStatus.INTERESTING,
                                presentation = if (readingStatus == BookReadingStatus.MAYBE ||
                                    readingStatus == BookReadingStatus.INTERESTING) {
                                    ReadingMarkVisualPresentation.SolidBlue
                                } else {
                                    ReadingMarkVisualPresentation.NeutralOutline
                                }
                            )
                        },
                        onClick = {
                            showMenu = false
                            if (readingStatus == BookReadingStatus.MAYBE ||
                                readingStatus == BookReadingStatus.INTERESTING) {
                                onClearMarks()
                            } else {
                                onMarkToRead()
                            }
                        }
                    )
                    // Also a toggle, clearing marks when the book is already not interested. The
                    // `== true` comparison treats a null status as unmarked, so a book with no
                    // status shows an outline and gets onNotInterested.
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
                    // Passes the negation of the current flag. The heart icon only changes once
                    // the caller feeds the new value back through `favorite`. The icon has no
                    // content description because the "Favorite" label already names it.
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
                    // Share and View file appear only when the caller enables them; Delete and the
                    // mark items are always present.
                    if (showShareAction) {
                        DropdownMenuItem(
                            text = { Text("Share") },
                            onClick = {
                                showMenu = false
                                onShare()
                            }
                        )
                    }
                    if (showViewFileAction) {
                        DropdownMenuItem(
                            text = { Text("View file") },
                            onClick = {
                                showMenu = false
                                onViewFile()
                            }
                        )
                    }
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
