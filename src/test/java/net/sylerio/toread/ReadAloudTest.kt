/*
 * Drives the reader's read-aloud feature from start to finish under Robolectric. Each test imports
 * an FB2 book through the app's scan and restarts MainActivity into it. It then presses buttons
 * while playing the TTS engine's part by firing the shadow's init and utterance callbacks. The
 * order matters: a press creates a TextToSpeech, initLastTts reports it ready, and only then do
 * spoken texts and state appear. The started service is built from the recorded intent, and its
 * notification actions are fed back into onStartCommand. Engine state lives in the process-wide
 * AndroidReadAloudEngine and ReadAloudPlatform objects and in one preferences file, so setUp
 * resets them before every test.
 */
package net.sylerio.toread

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * Read aloud from the reader's own button, with Robolectric's TextToSpeech, service and
 * notification standing in for the device's. Robolectric only records a started service, so the
 * test hands the recorded intents to the service the way Android would.
 */
@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    /**
     * Launches MainActivity for each test; its activityRule.scenario is also what openBook and the
     * restart checks recreate.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The same application the activity runs in; its shadow records started services and holds the
     * granted permission.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Granted before anything runs, so the service's foreground notification is posted without
        // a permission step.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The engine is one object per JVM: selecting an engine drops a TextToSpeech left by an
        // earlier test; the preference it writes is cleared again.
        AndroidReadAloudEngine.selectEngine(app, null)
        // commit is synchronous, so the cleared engine and voice choices are on disk before the
        // activity can read them.
        app.getSharedPreferences("read_aloud_tts", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun readAloudSpeaksFollowsAndObeysTheNotification() {
        // "Tale...." ends the first paragraph sentence with an ellipsis, whose pause keeps the
        // reading there until that pause is reported done.
        openBook("Tale...", sections = 3, paragraphs = 1)
        // An engine that fails to start is dropped: the next press builds a new one.
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        // Lets the press create its TextToSpeech, so the next line fetches that instance and not
        // an older one.
        compose.waitForIdle()
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reporting ERROR to this first instance is what makes the app drop it.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        val tts = initLastTts()
        assertNotSame(failed, tts)
        compose.waitForIdle()
        // The first successful init starts ReadAloudService; only the recorded intent exists until
        // it is delivered here.
        val service = startRecordedService()
        val notification = shadowOf(service).lastForegroundNotification
        // This order fixes the indices used below: actions[1] is Stop and actions[2] is Next.
        assertEquals(listOf(strings.previous, strings.stop, strings.next), notification.actions.map { it.title.toString() })
        // So far only the chapter title has been spoken; the paragraph waits for the utterance
        // after it to finish.
        assertEquals(listOf("Chapter 1"), shadowOf(tts).spokenTextList)

        // Finishing utterance "read-aloud-after-0" releases reading from the title (sentence 0) to
        // the first paragraph sentence.
        shadowOf(tts).utteranceProgressListener.onDone("read-aloud-after-0")
        compose.waitForIdle()
        // The spoken text ends in a single full stop, while the highlight below keeps "Tale....":
        // the ellipsis is heard only as its pause.
        assertEquals("This is paragraph 1 of chapter 1 of Tale.", shadowOf(tts).lastSpokenText)
        // The reader saves the position, then scrolls to the spoken sentence.
        compose.waitUntil(5_000) { highlighted().isNotEmpty() }
        assertEquals(listOf("This is paragraph 1 of chapter 1 of Tale...."), highlighted())

        // The Next button's saved intent, delivered with start id 2 as Android would.
        service.onStartCommand(sent(notification.actions[2].actionIntent), 0, 2)
        compose.waitForIdle()
        // Next skips the waiting sentence; the one after it ends without a pause, so reading goes
        // on to the next chapter title.
        assertEquals(listOf("It has two sentences.", "Chapter 2"), shadowOf(tts).spokenTextList.takeLast(2))
        // Sentence indices: 0 is "Chapter 1", 1 is the paragraph's first sentence, 2 is "It has
        // two sentences." and 3 is "Chapter 2", where reading now is.
        assertEquals(3, ReadAloudPlatform.state.value.sentenceIndex)

        // The Stop button's intent, start id 3; it must end the engine, the service and the
        // on-screen stop control.
        service.onStartCommand(sent(notification.actions[1].actionIntent), 0, 3)
        compose.waitForIdle()
        assertFalse(ReadAloudPlatform.state.value.active)
        assertTrue(shadowOf(tts).isStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(compose.onAllNodesWithContentDescription(strings.stopReading).fetchSemanticsNodes().isEmpty())

        // Leaving the reader stops reading.
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        compose.waitForIdle()
        assertTrue(ReadAloudPlatform.state.value.playing)
        // Back goes through the activity's dispatcher, the same path a system back gesture takes
        // out of the reader.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(ReadAloudPlatform.state.value.active)
        assertTrue(shadowOf(tts).isStopped)
    }

    @Test
    fun chosenEngineAndVoiceAreKeptAfterRestart() {
        // Registers two engines as services answering the TTS service intent, so the engine menu
        // offers "Alpha TTS" and "Beta TTS" beside the system default.
        listOf("org.example.alpha" to "Alpha TTS", "org.example.beta" to "Beta TTS").forEach { (pkg, label) ->
            val service = ServiceInfo().apply {
                packageName = pkg
                name = "$pkg.TtsService"
                nonLocalizedLabel = label
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
            // The same intent action is registered twice, so one query returns both engines.
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
                ResolveInfo().apply { serviceInfo = service },
            )
        }
        openBook("Settings", sections = 2, paragraphs = 2)
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        // The press only creates the engine; it must report ready before settings can ask it for
        // voices.
        initLastTts()
        // An engine that reports no voices says so, and its voice button stays disabled.
        openSettings()
        // No voices have been added yet, so the voice menu has nothing to offer.
        compose.onNodeWithText(strings.noOfflineVoices).assertExists()
        compose.onNode(hasText(strings.autoRussian) and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText(strings.done).performClick()

        // Voices are added to the shadow before the next settings probes are created, so those
        // probes report one Russian and one English voice.
        ShadowTextToSpeech.addVoice(Voice("ru-one", Locale.forLanguageTag("ru-RU"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-two", Locale.forLanguageTag("en-US"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        openSettings()
        // Picking an engine builds a new TextToSpeech for it, which must be reported ready before
        // its voices can be listed.
        choose(strings.systemDefault, "Beta TTS")
        initLastTts()
        compose.waitForIdle()
        // The Russian voice is listed as "name (language tag)" under the button that shows the
        // automatic choice.
        choose(strings.autoRussian, "ru-one (ru-RU)")
        compose.onNodeWithText(strings.done).performClick()

        // Recreating the activity leaves only the saved preferences to bring back the engine and
        // voice.
        compose.activityRule.scenario.recreate()
        waitForReader()
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        var tts = initLastTts()
        // TextToSpeech keeps the requested engine package in this private field; reflection reads
        // which engine the new instance was built for.
        assertEquals("org.example.beta", ReflectionHelpers.getField<String>(tts, "mRequestedEngine"))
        assertEquals("ru-one", shadowOf(tts).currentVoice?.name)
        openSettings()
        // With voices present, the no-voices message must not return.
        compose.onNodeWithText(strings.noOfflineVoices).assertDoesNotExist()

        // The automatic voice and the system default engine each clear their choice.
        val prefs = app.getSharedPreferences("read_aloud_tts", Context.MODE_PRIVATE)
        // Choosing the automatic entry removes the key rather than storing a value.
        choose("ru-one (ru-RU)", strings.autoRussian)
        assertFalse(prefs.contains("selected_voice"))
        choose("Beta TTS", strings.systemDefault)
        assertFalse(prefs.contains("selected_engine"))
        compose.onNodeWithText(strings.done).performClick()
        compose.activityRule.scenario.recreate()
        waitForReader()
        compose.onNodeWithContentDescription(strings.readAloud).performClick()
        tts = initLastTts()
        // A null requested engine means the instance was built for the system default.
        assertEquals(null, ReflectionHelpers.getField<String>(tts, "mRequestedEngine"))
        openSettings()
        // Both menus show their default entries again after the restart.
        compose.onNode(hasText(strings.systemDefault) and hasClickAction()).assertExists()
        compose.onNode(hasText(strings.autoRussian) and hasClickAction()).assertExists()
    }

    /** Opens the settings menu whose button shows [current] and picks [entry] in it. */
    private fun choose(current: String, entry: String) {
        // hasClickAction picks the settings button and not plain text that shows the same words.
        compose.onNode(hasText(current) and hasClickAction()).performClick()
        // Limited to the open popup, because the entry's text can also appear on a button outside
        // it.
        compose.onNode(hasText(entry) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }

    /** Imports the book through the app's scan, makes it the open book and restarts into it. */
    private fun openBook(title: String, sections: Int, paragraphs: Int) {
        // Old books are deleted first, so the scan finds only this one book.
        val dir = File(app.cacheDir, "books").apply { deleteRecursively() }
        TestBooks.write(dir, "book.fb2", TestBooks.bytes(TestBooks.fb2(title, sections = sections, paragraphs = paragraphs)))
        runBlocking {
            // The empty lambda is the scan's callback, which these tests ignore.
            scanLibrarySubtree(dir.path) {}
            // The first page of ten library items is searched by title; the found file becomes the
            // open book.
            saveActiveReadingFileId(loadLibraryItemsPage(10, 0).first { it.title == title }.fileId)
        }
        // The restart makes the activity open straight into the saved book.
        compose.activityRule.scenario.recreate()
        waitForReader()
    }

    /**
     * The read-aloud button appearing is the sign that the reader has loaded; the wait gives up
     * after 15 seconds.
     */
    private fun waitForReader() = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(strings.readAloud).fetchSemanticsNodes().isNotEmpty()
    }

    /** The panel's settings button; both probes the settings open report their engine ready. */
    private fun openSettings() {
        // Opening settings creates one probe, which must be ready before the second is created,
        // hence the two rounds of init and idle.
        compose.onNodeWithContentDescription(strings.readAloudSettings).performClick()
        initLastTts()
        compose.waitForIdle()
        initLastTts()
        compose.waitForIdle()
    }

    /** The device's engine reports ready for the TextToSpeech created last. */
    private fun initLastTts(): TextToSpeech {
        // Idling first makes sure the instance fetched is the one the last action created.
        compose.waitForIdle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /** Android delivers the recorded start of ReadAloudService to a created service. */
    private fun startRecordedService(): ReadAloudService {
        // Takes the next recorded start and removes it from the queue.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ReadAloudService::class.java.name, intent.component?.className)
        // Cleared so later checks do not find this start again.
        shadowOf(app).clearStartedServices()
        // Creates the service and runs its first command with flags 0 and start id 1; the
        // notification checks read its shadow.
        return Robolectric.buildService(ReadAloudService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The service intent a notification button sends. */
    private fun sent(action: android.app.PendingIntent): Intent = shadowOf(action).savedIntent

    /** Texts drawn with a background span: the highlighted sentence (without soft hyphens). */
    private fun highlighted(): List<String> {
        // Walks the unmerged tree, so text inside merged nodes is reached too.
        val found = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            // A span style whose background is not Unspecified is the highlight; its range is cut
            // from the text, then soft hyphens are removed.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { text ->
                text.spanStyles.filter { it.item.background != Color.Unspecified }
                    .forEach { found += text.text.substring(it.start, it.end).replace("\u00AD", "") }
            }
            node.children.forEach(::visit)
        }
        // Starts from the root of the unmerged tree.
        visit(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return found
    }
}
