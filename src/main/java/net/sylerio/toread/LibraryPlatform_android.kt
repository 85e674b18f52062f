package net.sylerio.toread

import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.storage.BookReadingStatus
import net.sylerio.toread.storage.ContentAnchor
import net.sylerio.toread.storage.LibraryFileRecord
import net.sylerio.toread.storage.ReadingStateRecord
import net.sylerio.toread.storage.jdbc.H2LibraryDatabase
import org.json.JSONObject

/**
 * Books imported within this window and still NEW count as recently added.
 */
private const val RecentlyAddedWindowMillis = 7L * 24 * 60 * 60 * 1000

/**
 * The library is one H2 file, library/toread.mv.db under the app's files directory.
 */
fun openLibraryDatabase(): H2LibraryDatabase {
    val directory = File(requireAppContext().filesDir, "library").apply { mkdirs() }
    return H2LibraryDatabase.openFile(File(directory, "toread").absolutePath)
}

/**
 * Closes the database after block, also when block throws.
 */
inline fun <T> H2LibraryDatabase.useLibrary(block: (H2LibraryDatabase) -> T): T =
    try {
        block(this)
    } finally {
        close()
    }

/**
 * Opens the library for one call, off the main thread.
 */
internal suspend fun <T> withLibrary(block: (H2LibraryDatabase) -> T): T =
    withContext(Dispatchers.IO) { openLibraryDatabase().useLibrary(block) }

/**
 * A blank title falls back to the file name and then to the id, as the library listing sorts.
 */
fun LibraryFileRecord.toLibraryItem(db: H2LibraryDatabase): LibraryItem {
    val cover = bookId?.let { db.books.getCover(it) }
    return LibraryItem(
        fileId = fileId,
        bookId = bookId,
        title = title?.takeIf { it.isNotBlank() } ?: originalFilename?.takeIf { it.isNotBlank() } ?: fileId,
        authors = authors,
        language = language,
        date = date,
        format = format,
        sizeBytes = sizeBytes,
        storageUri = storageUri,
        lastSeenAt = lastSeenAt,
        readingStatus = readingStatus,
        favorite = favorite,
        lastReadAt = lastReadAt,
        importedAt = importedAt,
        coverImage = cover?.image,
        coverImageMimeType = cover?.mimeType,
    )
}

suspend fun loadLibraryItem(fileId: String): LibraryItem? =
    withLibrary { db -> db.files.getLibraryFile(fileId)?.toLibraryItem(db) }

suspend fun loadLibraryItemsPage(limit: Int, offset: Int): List<LibraryItem> =
    withLibrary { db -> db.files.listLibraryFiles(limit, offset).map { it.toLibraryItem(db) } }

/**
 * Each word of the query is a prefix to match.
 */
suspend fun searchLibraryItems(query: String, limit: Int): List<LibraryItem> =
    withLibrary { db ->
        db.files.searchLibraryFiles(query.split(Regex("\\s+")), limit).map { it.toLibraryItem(db) }
    }

suspend fun loadRecentlyAddedLibraryItems(limit: Int): List<LibraryItem> =
    withLibrary { db ->
        db.files.listRecentlyAddedLibraryFiles(System.currentTimeMillis() - RecentlyAddedWindowMillis, limit)
            .map { it.toLibraryItem(db) }
    }

/**
 * Null when the file is unknown, has no stored location, or its local file is gone.
 */
suspend fun openLibraryBook(fileId: String): ByteArray? {
    val storageUri = withLibrary { it.files.get(fileId)?.storageUri } ?: return null
    return withContext(Dispatchers.IO) { readBookBytes(storageUri) }
}

internal fun readBookBytes(storageUri: String): ByteArray? =
    if (isContentUri(storageUri)) {
        requireAppContext().contentResolver.openInputStream(Uri.parse(storageUri))?.use { it.readBytes() }
    } else {
        File(storageUri).takeIf { it.isFile }?.readBytes()
    }

suspend fun loadLibraryItemCover(fileId: String): LibraryCover? =
    withLibrary { db ->
        db.files.get(fileId)?.bookId
            ?.let { db.books.getCover(it) }
            ?.let { LibraryCover(it.image, it.mimeType) }
    }

/**
 * Writes the freshly parsed metadata and cover over the stored book (values the parse lacks stay)
 * and returns the item as the library now shows it; null when the file has no stored book.
 */
suspend fun refreshLibraryItemFromParsedBook(fileId: String, book: Fb2Book): LibraryItem? =
    withLibrary { db ->
        val stored = db.files.get(fileId)?.bookId?.let { db.books.get(it) } ?: return@withLibrary null
        val cover = book.parsedCover()
        val authors = book.authors.map { it.displayName }.filter { it.isNotBlank() }
        db.books.upsert(
            stored.copy(
                title = book.title.takeIf { it.isNotBlank() } ?: stored.title,
                authors = authors.ifEmpty { stored.authors },
                language = book.language ?: stored.language,
                publishedDate = book.date ?: stored.publishedDate,
                description = book.annotation ?: stored.description,
                keywords = book.keywords ?: stored.keywords,
                coverImage = cover?.bytes ?: stored.coverImage,
                coverImageMimeType = cover?.mimeType ?: stored.coverImageMimeType,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        db.files.getLibraryFile(fileId)?.toLibraryItem(db)
    }

/**
 * Puts updated in place of the item with the same file id; other items and the order stay.
 */
fun replaceLibraryItem(items: List<LibraryItem>, updated: LibraryItem): List<LibraryItem> =
    items.map { if (it.fileId == updated.fileId) updated else it }

suspend fun markLibraryReadingStatus(fileId: String, status: BookReadingStatus): Boolean =
    withLibrary { it.files.updateReadingStatus(fileId, status) }

suspend fun markLibraryFavorite(fileId: String, favorite: Boolean): Boolean =
    withLibrary { it.files.updateFavorite(fileId, favorite) }

/**
 * Removes the file from the library; the book file itself stays where it is.
 */
suspend fun deleteLibraryItem(fileId: String): Boolean =
    withLibrary { it.files.delete(fileId) }

/**
 * The position belongs to the book's body cluster, so every copy of the same text shares it. A
 * file outside the library (or without a body) keeps no position.
 */
suspend fun saveLibraryReadingPosition(fileId: String, position: ReadingPosition) {
    withLibrary { db ->
        val file = db.files.get(fileId) ?: return@withLibrary
        val clusterId = file.bodyClusterId ?: return@withLibrary
        val now = System.currentTimeMillis()
        val hints = JSONObject()
            .put("itemIndex", position.itemIndex)
            .put("scrollOffset", position.scrollOffset)
        db.readingStates.upsert(
            ReadingStateRecord(
                id = db.readingStates.getForBodyCluster(clusterId)?.id ?: "reading-${UUID.randomUUID()}",
                bodyClusterId = clusterId,
                bodyId = file.bodyId,
                anchor = ContentAnchor(version = ReadingAnchorVersion, formatHintsJson = hints.toString()),
                updatedAt = now,
            ),
        )
        db.files.touchLastReadAt(fileId, now)
    }
}

suspend fun loadLibraryReadingPosition(fileId: String): ReadingPosition? =
    withLibrary { db ->
        val clusterId = db.files.get(fileId)?.bodyClusterId ?: return@withLibrary null
        val hints = db.readingStates.getForBodyCluster(clusterId)?.anchor?.formatHintsJson
            ?: return@withLibrary null
        val json = JSONObject(hints)
        ReadingPosition(json.getInt("itemIndex"), json.getInt("scrollOffset"))
    }

/**
 * The reader's position is a list item and its pixel offset, kept in the anchor's format hints.
 */
private const val ReadingAnchorVersion = 1

private fun Fb2Book.parsedCover(): ParsedBookCover? =
    libraryCoverBinary()?.let { binary ->
        runCatching { ParsedBookCover(binary.imageBytes(), binary.contentType) }.getOrNull()
    }
