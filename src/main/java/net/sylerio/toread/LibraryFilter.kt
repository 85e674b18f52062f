/*
 * Decides which library items each filter shows, using a source list and a separate recently added
 * list. The NEW items of the recently added list form a set of ids, and MyLibrary leaves out that
 * set along with the READING, TO_READ, READ and NOT_INTERESTED statuses. Only RecentlyAdded sets
 * usesPagedLibrary to false.
 */
package net.sylerio.toread

import net.sylerio.toread.storage.BookReadingStatus

internal enum class LibraryFilter(
    val usesPagedLibrary: Boolean = true,
) {
    ReadingNow,
    RecentlyAdded(usesPagedLibrary = false),
    MyLibrary,
    ToRead,
    Favorites,
    Read,
    NotInterested;

    fun apply(
        sourceItems: List<LibraryItem>,
        recentlyAddedItems: List<LibraryItem>,
        searchActive: Boolean,
    ): List<LibraryItem> {
        val recentlyAdded = recentlyAddedItems
            .filter { it.readingStatus == BookReadingStatus.NEW }
        val recentlyAddedIds = recentlyAdded.map { it.fileId }.toSet()

        return when (this) {
            ReadingNow -> sourceItems.filter {
                it.readingStatus == BookReadingStatus.READING
            }
            // While a search is active, source items are kept only if their id is in the recently
            // added set and they are still NEW; otherwise the NEW recently added list is returned
            // as is.
            RecentlyAdded -> if (searchActive) {
                sourceItems.filter {
                    it.fileId in recentlyAddedIds &&
                        it.readingStatus == BookReadingStatus.NEW
                }
            } else {
                recentlyAdded
            }
            MyLibrary -> sourceItems.filter {
                it.fileId !in recentlyAddedIds &&
                    it.readingStatus != BookReadingStatus.READING &&
                    it.readingStatus != BookReadingStatus.TO_READ &&
                    it.readingStatus != BookReadingStatus.READ &&
                    it.readingStatus != BookReadingStatus.NOT_INTERESTED
            }
            ToRead -> sourceItems.filter {
                it.readingStatus == BookReadingStatus.TO_READ
            }
            // Favorites ignores reading status, so an item may also appear under a status filter.
            Favorites -> sourceItems.filter { it.favorite }
            Read -> sourceItems.filter {
                it.readingStatus == BookReadingStatus.READ
            }
            NotInterested -> sourceItems.filter {
                it.readingStatus == BookReadingStatus.NOT_INTERESTED
            }
        }
    }
}
