package net.sylerio.toread

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.text.format.DateFormat
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.sylerio.toread.storage.BookReadingStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

/** The library screen, the scan screen, theme and language, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val titles = listOf("Alpha Book", "Beta Book", "Gamma Book")
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(defaultLocale)
        selectedAppLocaleTag = null
    }

    private fun shown(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) { shown(matcher) }
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))
    private fun waitGone(text: String) = compose.waitUntil(15_000) { !shown(hasText(text)) }

    /** The titles among [titles] that the library list shows now. */
    private fun listed(): List<String> = titles.filter { shown(hasContentDescription(strings.bookMenuFor(it))) }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** An item of the open menu. */
    private fun pick(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isPopup())).performClick()

    private fun booksFolder(): File = File(compose.activity.filesDir, "books").also { dir ->
        titles.forEach { TestBooks.write(dir, "$it.fb2", TestBooks.bytes(TestBooks.fb2(it))) }
    }

    /** Library → Scan folder → the path typed → Add to library. */
    private fun scan(path: String) {
        waitFor(hasContentDescription(strings.scanFolder))
        compose.onNodeWithContentDescription(strings.scanFolder).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(path)
        click(strings.addToLibrary)
    }

    private fun importBooks() {
        scan(booksFolder().absolutePath)
        waitForText(strings.scanReport(3, 3, 0, 0))
        compose.waitUntil(15_000) { listed().size == 3 }
    }

    private fun filter(filter: String) {
        compose.onNodeWithContentDescription(strings.chooseLibraryFilter).performClick()
        pick(filter)
        compose.waitForIdle()
    }

    private fun bookAction(title: String, action: String, message: String) {
        compose.onNodeWithContentDescription(strings.bookMenuFor(title)).performClick()
        pick(action)
        waitForText(message)
    }

    private fun option(label: String) {
        waitFor(hasContentDescription(strings.libraryOptions))
        compose.onNodeWithContentDescription(strings.libraryOptions).performClick()
        pick(label)
        compose.waitForIdle()
    }

    private fun restart() {
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    /** Answers the activity the app started for a result whose action passes [action]. */
    private fun answer(action: (String) -> Boolean, resultCode: Int, data: Intent?) {
        val activity = shadowOf(compose.activity)
        var started: ShadowActivity.IntentForResult? = null
        compose.waitUntil(15_000) {
            // The request is posted to the main looper from the scan's thread.
            shadowOf(Looper.getMainLooper()).idle()
            started = activity.nextStartedActivityForResult?.takeIf { action(it.intent.action.orEmpty()) } ?: started
            started != null
        }
        activity.receiveResult(started!!.intent, resultCode, data)
    }

    private fun fileId(title: String) = runBlocking { loadLibraryItemsPage(10, 0) }.single { it.title == title }.fileId

    // #5 The library screen

    @Test
    fun listsSearchesAndOpensBooks() {
        waitForText(strings.scanFolderOrChooseFilter)
        importBooks()
        assertEquals(titles, listed())

        val search = compose.onNode(hasSetTextAction())
        search.performTextReplacement("gamma")
        search.performImeAction()
        compose.waitUntil(15_000) { listed() == listOf("Gamma Book") }
        search.performTextReplacement("zzzq")
        search.performImeAction()
        waitForText(strings.noMatches)
        compose.onNodeWithContentDescription(strings.clearSearch).performClick()
        compose.onNodeWithContentDescription(strings.closeSearch).performClick()
        compose.waitUntil(15_000) { listed().size == 3 }

        assertTrue(!shown(hasText(strings.lastReadPrefix, substring = true)))
        click("Beta Book")
        waitFor(hasContentDescription(strings.readerMenu))
        compose.waitUntil(15_000) { runBlocking { loadLibraryItem(fileId("Beta Book")) }?.readingStatus == BookReadingStatus.READING }

        // Back saves the reading position; the card then says when the book was last read.
        compose.onNodeWithContentDescription(strings.back).performClick()
        waitFor(hasContentDescription(strings.chooseLibraryFilter))
        filter(strings.filterReadingNow)
        val lastReadAt = runBlocking { loadLibraryItem(fileId("Beta Book")) }!!.lastReadAt!!
        waitForText("${strings.lastReadPrefix} ${DateFormat.getDateFormat(compose.activity).format(Date(lastReadAt))}")
    }

    @Test
    fun marksMoveBooksBetweenFiltersAndSurviveARestart() {
        importBooks()
        bookAction("Alpha Book", strings.markAsRead, strings.markedAsRead("Alpha Book"))
        bookAction("Beta Book", strings.markToRead, strings.markedToRead("Beta Book"))
        bookAction("Gamma Book", strings.notInterested, strings.markedNotInterested("Gamma Book"))
        compose.waitUntil(15_000) { listed().isEmpty() }
        waitForText(strings.noBooksIn(strings.filterRecentlyAdded))
        bookActionIn(strings.filterRead, "Alpha Book", strings.addFavorite, strings.addedToFavorites("Alpha Book"))

        restart()
        val expected = mapOf(
            strings.filterRead to listOf("Alpha Book"),
            strings.filterToRead to listOf("Beta Book"),
            strings.notInterested to listOf("Gamma Book"),
            strings.favorite to listOf("Alpha Book"),
            strings.filterReadingNow to emptyList(),
            strings.filterMyLibrary to emptyList(),
        )
        waitFor(hasContentDescription(strings.chooseLibraryFilter))
        expected.forEach { (label, books) ->
            filter(label)
            compose.waitUntil(15_000) { listed() == books }
        }

        filter(strings.favorite)
        bookAction("Alpha Book", strings.removeFavorite, strings.removedFromFavorites("Alpha Book"))
        compose.waitUntil(15_000) { listed().isEmpty() }
        filter(strings.filterToRead)
        bookAction("Beta Book", strings.removeToRead, strings.removedMarks("Beta Book"))
        filter(strings.filterRecentlyAdded)
        compose.waitUntil(15_000) { listed() == listOf("Beta Book") }
    }

    private fun bookActionIn(filterLabel: String, title: String, action: String, message: String) {
        filter(filterLabel)
        compose.waitUntil(15_000) { listed() == listOf(title) }
        bookAction(title, action, message)
    }

    @Test
    fun deleteHidesTheBookUndoBringsItBackAndTheDelayDeletesIt() {
        importBooks()
        val id = fileId("Alpha Book")
        bookAction("Alpha Book", strings.delete, strings.removed("Alpha Book"))
        compose.waitUntil(15_000) { "Alpha Book" !in listed() }
        click(strings.undo)
        waitForText(strings.restored("Alpha Book"))
        compose.waitUntil(15_000) { listed().size == 3 }

        bookAction("Alpha Book", strings.delete, strings.removed("Alpha Book"))
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitUntil(15_000) { runBlocking { loadLibraryItem(id) } == null }
        assertEquals(listOf("Beta Book", "Gamma Book"), listed())
    }

    // #6 Scanning a folder

    @Test
    fun scanReportsImportsThenSkipsAndShowsTheLog() {
        importBooks()
        compose.onNodeWithContentDescription(strings.scanFolder).performClick()
        waitForText("${strings.logPrefix}: ")
        click(strings.addToLibrary)
        waitForText(strings.scanReport(3, 0, 3, 0))
        compose.waitUntil(15_000) { listed() == titles }
    }

    @Test
    fun emptyPathKeepsAddDisabledAndSharedStorageAsksForAccess() {
        waitFor(hasContentDescription(strings.scanFolder))
        compose.onNodeWithContentDescription(strings.scanFolder).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNode(hasText(strings.addToLibrary) and hasClickAction()).assertIsNotEnabled()

        val shared = File(Environment.getExternalStorageDirectory(), "Books").absolutePath
        // Shared storage as a device has it, with all-files access not granted.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        val activity = compose.activity
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_ERRORED,
        )
        compose.onNode(hasSetTextAction()).performTextReplacement(shared)
        click(strings.addToLibrary)
        answer({ it.startsWith("android.settings.MANAGE_") }, Activity.RESULT_CANCELED, null)
        waitForText(strings.allFilesAccessRequired(shared))
    }

    @Test
    fun chooseFolderPutsThePickedTreeIntoThePath() {
        waitFor(hasContentDescription(strings.scanFolder))
        compose.onNodeWithContentDescription(strings.scanFolder).performClick()
        click(strings.chooseFolder)
        compose.waitUntil(15_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABooks")
        answer({ it == Intent.ACTION_OPEN_DOCUMENT_TREE }, Activity.RESULT_OK, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()
        waitForText(tree.toString())
    }

    @Test
    fun scanDownloadsAutomaticallyScansDownloadsNowAndAtTheNextStart() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
        TestBooks.write(File(downloadsPath()), "Delta.fb2", TestBooks.bytes(TestBooks.fb2("Delta Book")))
        option(strings.scanDownloadsAutomatically)
        waitForText(strings.scanReport(1, 1, 0, 0))
        waitForText("Delta Book")

        restart()
        waitForText(strings.scanReport(1, 0, 1, 0))
    }

    // #11 Theme and language

    @Test
    fun themeStepsThroughTheModesAndDarkIsKeptAcrossARestart() {
        fun backgroundIsDark(): Boolean {
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val color = bitmap.getPixel(5, view.height / 2)
            return Color.red(color) + Color.green(color) + Color.blue(color) < 384
        }
        waitForText(strings.scanFolderOrChooseFilter)
        assertTrue(!backgroundIsDark())
        option(strings.theme)
        waitForText(strings.themeChanged(ThemeMode.LIGHT))
        option(strings.theme)
        waitForText(strings.themeChanged(ThemeMode.DARK))
        assertTrue(backgroundIsDark())
        compose.waitUntil(15_000) { runBlocking { loadThemeMode() } == ThemeMode.DARK }

        restart()
        waitForText(strings.scanFolderOrChooseFilter)
        compose.waitUntil(15_000) { backgroundIsDark() }
        option(strings.theme)
        waitForText(strings.themeChanged(ThemeMode.SYSTEM))
    }

    @Test
    fun russianChosenInTheOptionsIsShownAndKept() {
        option(strings.appLanguageName(AppLanguage.Russian))
        waitForText(RussianStrings.scanFolderOrChooseFilter)
        waitFor(hasContentDescription(RussianStrings.libraryOptions))
        compose.waitUntil(15_000) { runBlocking { loadAppLocaleTag() } == "ru" }

        // A new process starts with no choice in memory; the saved one applies.
        selectedAppLocaleTag = null
        restart()
        waitForText(RussianStrings.scanFolderOrChooseFilter)
        // The options end with the app's version, shown and not clickable.
        compose.onNodeWithContentDescription(RussianStrings.libraryOptions).performClick()
        compose.onNode(hasText(RussianStrings.appVersion(AppVersionDisplay)) and hasAnyAncestor(isPopup())).assertIsNotEnabled()
    }

    @Test
    fun defaultFollowsARussianDeviceLocale() {
        Locale.setDefault(Locale.forLanguageTag("ru-RU"))
        restart()
        waitForText(RussianStrings.scanFolderOrChooseFilter)
        option(RussianStrings.appLanguageName(AppLanguage.English))
        waitForText(EnglishStrings.scanFolderOrChooseFilter)
        option(EnglishStrings.systemLocale)
        waitForText(RussianStrings.scanFolderOrChooseFilter)
        compose.waitUntil(15_000) { runBlocking { loadAppLocaleTag() } == null }
    }
}
