/*
 * Exercises the reader screen through MainActivity with a book imported by the app's own scan.
 * openBook writes an FB2 into the activity's files directory, scans it, recreates the activity so
 * the library lists it, and opens it by tapping its title. The checks read the semantics tree and
 * the stored LibraryItem. Both are polled with waitUntil rather than read once, because reading
 * status and marks reach storage after the screen has changed. The menu helper opens the reader's
 * overflow menu and picks an entry by its visible label.
 */
package net.sylerio.toread

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.sylerio.toread.storage.BookReadingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reader, run from MainActivity on a book imported by the app's own scan. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * Each test gets a freshly launched MainActivity; openBook recreates it after importing.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The title is shared by the book the tests write and by every lookup of it in the library and
     * the reader.
     */
    private val title = "Reader Book"

    /** FileProvider keeps the roots of the first test's files directory in a static cache. */
    @Before
    fun forgetFileProviderRoots() {
        // Clearing the static map makes FileProvider rebuild its roots from this test's own files
        // directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Text with the reader's soft hyphens taken out. */
    private fun plain(text: String) = SemanticsMatcher("plain text '$text'") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text.replace("\u00AD", "") }
    }

    /**
     * Polls the unmerged tree for up to 30 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reloads the item from storage on every poll; a missing item or a failing check keeps
     * waiting, for up to 15 seconds.
     */
    private fun waitForItem(fileId: String, check: (LibraryItem) -> Boolean) = compose.waitUntil(15_000) {
        runBlocking { loadLibraryItem(fileId) }?.let(check) == true
    }

    private fun openFromLibrary() {
        // The first node with the title is the library entry; the reader menu button showing means
        // the reader has opened.
        waitFor(hasText(title))
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitFor(hasContentDescription(strings.readerMenu))
    }

    /** Imports the book, restarts the activity so the library lists it, and opens it. */
    private fun openBook(sections: Int = 2, paragraphs: Int = 10, image: Boolean = true): String {
        // Written under the activity's files directory, then scanned by its absolute path.
        val dir = File(compose.activity.filesDir, "incoming")
        TestBooks.write(dir, "book.fb2", TestBooks.bytes(TestBooks.fb2(title, sections = sections, paragraphs = paragraphs, image = image)))
        runBlocking { scanLibrarySubtree(dir.absolutePath) {} }
        compose.activityRule.scenario.recreate()
        openFromLibrary()
        // single() also checks that the scan imported exactly one book.
        return runBlocking { loadLibraryItemsPage(10, 0) }.single().fileId
    }

    /**
     * The reader's list is the node that can scroll to an index; the current value of its vertical
     * axis range is the scroll position, 0 at the top.
     */
    private fun readerScroll(): Float = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode()
        .config[SemanticsProperties.VerticalScrollAxisRange].value()

    private fun menu(item: String) {
        compose.onNodeWithContentDescription(strings.readerMenu).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun readsTurnsPagesKeepsThePositionAndMarksTheEndRead() {
        // Opening the book is enough to mark it READING.
        val fileId = openBook()
        waitForItem(fileId) { it.readingStatus == BookReadingStatus.READING }
        assertTrue(compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty())

        // A tap at three quarters of the height falls on the lower half, which turns a page.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { click(Offset(centerX, height * 0.75f)) }
        compose.waitForIdle()
        val turned = readerScroll()
        assertTrue("a tap on the lower half turns a page", turned > 0f)
        // After one page the second sentence of a paragraph is on screen.
        waitFor(plain("It has two sentences."))

        compose.onNodeWithContentDescription(strings.back).performClick()
        waitFor(hasContentDescription(strings.chooseLibraryFilter))
        // The reopened book is reached through the "reading now" filter, so it must still be
        // READING.
        compose.onNodeWithContentDescription(strings.chooseLibraryFilter).performClick()
        compose.onNodeWithText(strings.filterReadingNow).performClick()
        openFromLibrary()
        // The reopened reader must return exactly to the saved scroll position.
        compose.waitUntil(15_000) { readerScroll() == turned }

        // Fifteen swipes carry the two chapters of ten paragraphs to the end, which marks the book
        // READ.
        repeat(15) { compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() } }
        waitForItem(fileId) { it.readingStatus == BookReadingStatus.READ }
    }

    /** A tablet's screen holds the whole of this short book. */
    @Config(qualifiers = "w800dp-h1280dp")
    @Test
    fun aBookThatFitsOnTheScreenIsMarkedReadWhenOpened() {
        // One section with one short paragraph and no image fits on the tablet screen, so no
        // scrolling is needed to reach the end.
        val fileId = openBook(sections = 1, paragraphs = 1, image = false)
        waitForItem(fileId) { it.readingStatus == BookReadingStatus.READ }
    }

    @Test
    fun topBarShareMarksAndFavouriteChangeTheBook() {
        val fileId = openBook()
        menu("Share")
        val started = shadowOf(compose.activity.application)
        // The message is awaited first, so the chooser has been started before the recorded
        // activities are read.
        waitFor(hasText(strings.shareOpened()))
        // The activity's own start may have asked for a permission too.
        val chooser = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        // Suppressed because the one-argument getParcelableExtra is deprecated.
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, chooser?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)

        // Each mark waits for both its message on screen and the stored status.
        fun mark(label: String, message: String, check: (LibraryItem) -> Boolean) {
            menu(label)
            waitFor(hasText(message))
            waitForItem(fileId, check)
        }
        mark("Mark as read", strings.markedAsRead()) { it.readingStatus == BookReadingStatus.READ }
        // Entries are picked by the labels the menu shows, here in Russian.
        mark("Мне интересно", strings.markedToRead()) { it.readingStatus == BookReadingStatus.TO_READ }
        // Chosen again, the to-read mark is cleared.
        mark("Мне интересно", strings.removedMarks()) { it.readingStatus == BookReadingStatus.NEW }
        // Not interested replaces the NEW status left by the previous step.
        mark("Неинтересно", strings.markedNotInterested()) { it.readingStatus == BookReadingStatus.NOT_INTERESTED }
        // The favourite flag is checked apart from the reading status.
        mark("Favorite", strings.addedToFavorites()) { it.favorite }
    }

    @Test
    fun deleteWithUndoKeepsTheBook() {
        // Deleting closes the reader at once, which is why the menu button must be gone before
        // Undo is pressed.
        val fileId = openBook()
        menu("Delete")
        waitFor(hasText(strings.undo))
        assertTrue(compose.onAllNodesWithContentDescription(strings.readerMenu).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText(strings.undo).performClick()
        waitFor(hasText(strings.restored(title)))
        // The test clock moves six seconds on, so the book is checked only after time has passed
        // since the undo.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForIdle()
        assertNotNull(runBlocking { loadLibraryItem(fileId) })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun imageViewerZoomsCopiesAndCloses() {
        openBook()
        // The body image carries the book title as its content description; the first match is
        // opened.
        compose.onAllNodesWithContentDescription(title).onFirst().performClick()
        waitFor(hasContentDescription(strings.copyImage))
        // At the starting zoom, zooming out is disabled until zoom-in has been used once.
        compose.onNodeWithContentDescription(strings.zoomOut).assertIsNotEnabled()
        compose.onNodeWithContentDescription(strings.zoomIn).performClick()
        compose.onNodeWithContentDescription(strings.zoomOut).assertIsEnabled()

        compose.onNodeWithContentDescription(strings.copyImage).performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The copy is checked through the system clipboard; its label is the book title.
        compose.waitUntil(15_000) { clipboard.primaryClip != null }
        assertEquals(title, clipboard.primaryClip!!.description.label)
        waitFor(hasText(strings.imageCopied))

        // Escape goes to the focused node and closes the viewer, leaving the reader with its menu.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription(strings.copyImage).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithContentDescription(strings.readerMenu).fetchSemanticsNodes().isNotEmpty())
    }
}
