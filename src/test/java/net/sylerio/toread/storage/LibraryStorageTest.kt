/*
 * Exercises the H2-backed library storage end to end. Each test starts from a books folder holding
 * two FictionBook files, a zipped copy of one of them, a text file and an unclosed FB2 fragment,
 * plus a file database opened in a folder that does not exist yet. Scans run through
 * LibraryScanner into that database. The tests then read files, books, covers, marks, reading
 * states, bookmarks, notes and app flags back through its repositories. The object store test uses
 * its own folder and never touches the database.
 */
package net.sylerio.toread.storage

import java.io.File
import java.security.MessageDigest
import net.sylerio.toread.TestBooks
import net.sylerio.toread.storage.jdbc.H2LibraryDatabase
import net.sylerio.toread.storage.jdbc.LibraryScanSummary
import net.sylerio.toread.storage.jdbc.LibraryScanner
import net.sylerio.toread.storage.jdbc.ManagedBookObjectStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LibraryStorageTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var books: File
    private lateinit var dbPath: String
    /**
     * A var because one test closes the database and reopens it; tearDown then closes whichever
     * instance is current.
     */
    private lateinit var db: H2LibraryDatabase

    @Before
    fun setUp() {
        books = temp.newFolder("books")
        // The same bytes go into the zip below, so the zip's content matches harbor.fb2 and it is
        // recorded as a copy rather than a new book.
        val harbor = TestBooks.bytes(TestBooks.fb2("Silent Harbor", author = "Ann Author", image = true))
        TestBooks.write(books, "harbor.fb2", harbor)
        TestBooks.write(books, "train.fb2", TestBooks.bytes(TestBooks.fb2("Morning Train", author = "Boris Writer")))
        TestBooks.write(books, "copies/harbor.fb2.zip", TestBooks.zip("harbor.fb2", harbor))
        TestBooks.write(books, "readme.txt", "not a book".toByteArray())
        TestBooks.write(books, "broken.fb2", "<FictionBook><description>".toByteArray())
        // A file database in a folder that does not exist yet.
        dbPath = File(temp.root, "data/library/toread").path
        db = H2LibraryDatabase.openFile(dbPath)
    }

    @After
    fun tearDown() = db.close()

    private fun scan(): LibraryScanSummary = LibraryScanner(db).scanSubtree(books)

    @Test
    fun scanImportsBooksRecordsCopiesAndSkipsKnownFiles() {
        val first = scan()
        // Four files are scanned: harbor.fb2, train.fb2, the zip and broken.fb2. readme.txt is not
        // counted, and broken.fb2 fails, which leaves three imported.
        assertEquals(LibraryScanSummary(scannedFiles = 4, importedFiles = 3, skippedFiles = 0, failedFiles = 1), first)

        val files = db.files.list()
        assertEquals(3, files.size)
        val harborFiles = files.filter { it.originalFilename!!.startsWith("harbor") }
        // single() on each side of the partition requires exactly one harbor copy and one harbor
        // primary.
        val (copy, primary) = harborFiles.partition { it.duplicateOfFileId != null }.let { it.first.single() to it.second.single() }
        assertEquals(primary.id, copy.duplicateOfFileId)
        assertEquals(primary.bookId, copy.bookId)
        assertEquals(primary.bodyClusterId, copy.bodyClusterId)
        // Three files map to two books because the copy shares the primary's bookId.
        assertEquals(2, db.books.list().size)
        assertNotNull(db.books.getCover(primary.bookId!!))

        val library = db.files.listLibraryFiles()
        // The library lists one entry per book, so the harbor copy does not appear twice.
        assertEquals(listOf("Morning Train", "Silent Harbor"), library.map { it.title })
        assertEquals(listOf("Boris Writer"), library.first().authors)

        val second = scan()
        // All three known files are skipped; broken.fb2 was never recorded, so it is scanned and
        // fails again.
        assertEquals(LibraryScanSummary(scannedFiles = 4, importedFiles = 0, skippedFiles = 3, failedFiles = 1), second)
        assertEquals(3, db.files.list().size)
    }

    @Test
    fun searchMarksPositionsBookmarksNotesAndFlagsAreKept() {
        scan()
        // The match ignores case and covers both titles and authors. With several terms ("boris",
        // "wri"), all of them match "Boris Writer".
        assertEquals(listOf("Silent Harbor"), db.files.searchLibraryFiles(listOf("HARB")).map { it.title })
        assertEquals(listOf("Morning Train"), db.files.searchLibraryFiles(listOf("boris", "wri")).map { it.title })
        assertTrue(db.files.searchLibraryFiles(listOf("zebra")).isEmpty())

        val harbor = db.files.listLibraryFiles().single { it.title == "Silent Harbor" }
        val file = db.files.get(harbor.fileId)!!
        val cluster = file.bodyClusterId!!
        assertTrue(db.files.updateReadingStatus(harbor.fileId, BookReadingStatus.READING))
        assertTrue(db.files.updateFavorite(harbor.fileId, true))
        val marked = db.files.getLibraryFile(harbor.fileId)!!
        assertEquals(BookReadingStatus.READING, marked.readingStatus)
        assertTrue(marked.favorite)
        assertNotNull(marked.lastReadAt)
        // The copy in the same body cluster follows the marks; the reading book lists first.
        val copy = db.files.list().single { it.duplicateOfFileId == harbor.fileId }
        assertEquals(BookReadingStatus.READING, copy.readingStatus)
        assertTrue(copy.favorite)
        assertEquals("Silent Harbor", db.files.listLibraryFiles().first().title)
        db.files.updateReadingStatus(harbor.fileId, BookReadingStatus.NEW)
        // Moving the status back to NEW clears lastReadAt, which READING had set.
        assertNull(db.files.getLibraryFile(harbor.fileId)!!.lastReadAt)

        val anchor = ContentAnchor(version = 1, canonicalCharOffset = 120, canonicalTokenOffset = 20, progress = 0.25, exact = "paragraph 2")
        val state = ReadingStateRecord(id = "state-1", bodyClusterId = cluster, bodyId = file.bodyId, anchor = anchor, updatedAt = 10)
        db.readingStates.upsert(state)
        // Both upserts use the same id, so the second replaces the first and progress 0.5 is what
        // is read back.
        db.readingStates.upsert(state.copy(anchor = anchor.copy(progress = 0.5), updatedAt = 20))
        assertEquals(0.5, db.readingStates.getForBodyCluster(cluster)!!.anchor.progress!!, 0.0)

        val bookmark = BookmarkRecord(id = "mark-1", bodyClusterId = cluster, anchor = anchor, title = "Chapter 1", selectedTextSnapshot = "It has", createdAt = 1, updatedAt = 1)
        db.bookmarks.upsert(bookmark)
        val note = NoteRecord(id = "note-1", bookmarkId = bookmark.id, bodyClusterId = cluster, anchor = anchor, text = "Remember this", createdAt = 2, updatedAt = 2)
        db.notes.upsert(note)
        // The database is closed here so the checks below read from a freshly opened instance of
        // the same file.
        db.close()

        // Everything is read back after the file database is opened again.
        db = H2LibraryDatabase.openFile(dbPath)
        assertEquals(listOf(bookmark), db.bookmarks.listForBodyCluster(cluster))
        assertEquals(listOf(note), db.notes.listForBookmark(bookmark.id))
        assertEquals(listOf(note), db.notes.listForBodyCluster(cluster))
        assertEquals(true, db.files.getLibraryFile(harbor.fileId)!!.favorite)

        db.setAppFlag("theme", "DARK")
        db.setAppFlag("theme", "LIGHT")
        assertEquals("LIGHT", db.getAppFlag("theme"))
        db.setAppFlag("theme", null)
        assertNull(db.getAppFlag("theme"))
    }

    @Test
    fun transactionRollsBackOnFailure() {
        val book = BookRecord(id = "book-x", title = "Gone", createdAt = 1, updatedAt = 1)
        // Inside the block, books resolves to the transaction receiver's repository, not the
        // test's File field. runCatching swallows the error thrown after the upsert, and the
        // upsert must then be absent.
        runCatching { db.transaction { books.upsert(book); error("stop") } }
        assertNull(db.books.get("book-x"))
        db.transaction { books.upsert(book) }
        assertEquals(book, db.books.get("book-x"))
    }

    @Test
    fun listingMarksLeftoverCopiesWithTheZipAsPrimary() {
        // Every record shares the hash "same" unless another is given, which turns files with
        // equal content into duplicates.
        fun file(id: String, name: String, sha: String = "same") =
            BookFileRecord(id = id, rawSha256 = sha, originalFilename = name, storageKind = BookFileStorageKind.EXTERNAL_URI, createdAt = 1, updatedAt = 1)
        listOf(file("f1", "a.fb2"), file("f2", "a.fb2.zip"), file("f3", "b.fb2", sha = "other")).forEach(db.files::upsert)
        // f1 and f2 share a hash, so only one of them is listed. The .zip name is chosen as
        // primary even though f1 was upserted first.
        assertEquals(listOf("a.fb2.zip", "b.fb2"), db.files.listLibraryFiles().map { it.originalFilename })
        assertEquals("f2", db.files.get("f1")!!.duplicateOfFileId)
        assertEquals("f2", db.files.findPrimaryDuplicateTarget(null, null, "same")!!.id)
    }

    @Test
    fun managedObjectStoreKeepsOneObjectPerContent() {
        val store = ManagedBookObjectStore(temp.newFolder("library"))
        val harbor = File(books, "harbor.fb2")
        val stored = store.importFile(harbor)
        // The object id is the lowercase hex SHA-256 of the file content.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(harbor.readBytes()).joinToString("") { "%02x".format(it) }, stored.objectId)
        // Objects are sharded by the first two hex characters of their id.
        assertEquals("objects/${stored.objectId.take(2)}/${stored.objectId}", stored.relativePath)
        assertEquals(harbor.length(), stored.sizeBytes)
        assertEquals(stored, store.importFile(TestBooks.write(temp.root, "again.fb2", harbor.readBytes())))
        assertTrue(store.exists(stored.objectId))
        assertEquals(harbor.readText(), store.fileForObject(stored.objectId).readText())
        // The shard folder still holds a single file, so the second import reused the stored
        // object.
        assertEquals(1, store.fileForObject(stored.objectId).parentFile!!.list()!!.size)
    }
}
