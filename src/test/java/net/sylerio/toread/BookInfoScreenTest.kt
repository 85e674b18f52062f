package net.sylerio.toread

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import kotlinx.coroutines.runBlocking
import net.sylerio.toread.storage.BookmarkRecord
import net.sylerio.toread.storage.ContentAnchor
import net.sylerio.toread.storage.NoteRecord
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookInfoScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun infoShowsBookPositionBookmarksAndNotesAndBackKeepsThePlace() {
        val fileId = importAsOpenBook(TestBooks.fb2("Info Book", author = "Lev Tolstoy", sections = 4, paragraphs = 6))
        openLibraryDatabase().useLibrary { db ->
            val clusterId = db.files.get(fileId)!!.bodyClusterId!!
            db.bookmarks.upsert(
                BookmarkRecord(
                    id = "b1", bodyClusterId = clusterId, anchor = ContentAnchor(1, progress = 0.25),
                    title = "Storm scene", selectedTextSnapshot = "dark clouds", createdAt = 1, updatedAt = 1,
                ),
            )
            db.notes.upsert(
                NoteRecord(
                    id = "n1", bodyClusterId = clusterId, anchor = ContentAnchor(1, progress = 0.5),
                    text = "Reread this part", createdAt = 1, updatedAt = 1,
                ),
            )
        }
        startAppAgain()
        // Item 10 is the first paragraph of chapter 2 (cover, spacer, title, 6 paragraphs, title).
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        openBookInfo()

        listOf(
            "Lev Tolstoy", "336", // 4 x 6 paragraphs of 14 words
            "List item", "10", "Scroll offset",
            "Storm scene", "dark clouds", "Progress 25%", "Reread this part", "Progress 50%",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        // Until a chapter is chosen, the chapter pane below the details shows the book's title.
        compose.onAllNodesWithText("Info Book").assertCountEquals(2)
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Chapter 2"))
        compose.onNodeWithText("Chapter 2").performClick()
        waitFor(readerText("paragraph 3 of chapter 2"))
        compose.onNode(readerText("paragraph 1 of chapter 1")).assertDoesNotExist()

        compose.onNodeWithContentDescription("Back to reader").performClick()
        waitFor(readerText("paragraph 1 of chapter 2"))
        compose.onNode(readerText("paragraph 1 of chapter 2")).assertIsDisplayed()
        compose.onNode(readerText("CHAPTER 1")).assertDoesNotExist()
    }

    @Test
    fun bookWithoutMarksSaysSoAndItsCoverOpensTheViewer() {
        importAsOpenBook(TestBooks.fb2("Info Book", image = true))
        startAppAgain()
        openBookInfo()

        compose.onNodeWithText("No bookmarks").assertExists()
        compose.onNodeWithText("No notes").assertExists()
        compose.onNodeWithContentDescription("Info Book").performClick()
        waitFor(hasContentDescription("Zoom in"))
    }

    /** Imports the book with a library scan and remembers it as the book open at the last stop. */
    private fun importAsOpenBook(xml: String): String = runBlocking {
        val dir = File(compose.activity.filesDir, "books")
        TestBooks.write(dir, "info.fb2", TestBooks.bytes(xml))
        scanLibrarySubtree(dir.absolutePath) {}
        loadLibraryItemsPage(10, 0).single().fileId.also { saveActiveReadingFileId(it) }
    }

    /** A new start reopens the remembered book in the reader. */
    private fun startAppAgain() {
        compose.activityRule.scenario.recreate()
        waitFor(hasContentDescription("Book reader menu"))
    }

    private fun openBookInfo() {
        compose.onNodeWithContentDescription("Book reader menu").performClick()
        compose.onNodeWithText("Book info").performClick()
        waitFor(hasText("Bookmarks"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Loading...")).fetchSemanticsNodes().isEmpty() }
    }

    /** Reader text with the soft hyphens of hyphenation taken out. */
    private fun readerText(part: String) = SemanticsMatcher("text contains $part") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.replace("\u00AD", "").contains(part) }
    }

    private fun waitFor(matcher: SemanticsMatcher) {
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }
}
