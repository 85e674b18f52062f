/*
 * Groups the callbacks one library entry can trigger; all take no arguments except
 * onFavoriteChange, which receives a Boolean.
 */
package net.sylerio.toread

internal data class LibraryItemActions(
    val onOpen: () -> Unit,
    val onMarkAsRead: () -> Unit,
    val onMarkAsUnread: () -> Unit,
    val onRemoveMarks: () -> Unit,
    val onMarkToRead: () -> Unit,
    val onNotInterested: () -> Unit,
    val onFavoriteChange: (Boolean) -> Unit,
    val onDelete: () -> Unit
)
