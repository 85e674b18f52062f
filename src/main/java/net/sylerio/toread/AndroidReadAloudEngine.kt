/*
 * Reads a queue of sentences aloud with Android text-to-speech, one sentence at a time, and moves
 * to the next sentence when the engine reports that the current one is done. It also stores the
 * chosen engine and voice in shared preferences. prepare loads the queue and starts building a
 * TextToSpeech instance, which finishes setting up asynchronously. So play either speaks at once
 * or sets a pending flag that handleTtsInit acts on. speakCurrent puts the sentence and optional
 * silent pauses in the engine queue, with the queue position in each utterance id, and
 * handleUtteranceDone reads those ids to decide when to advance. The settings screen uses separate
 * short-lived probe instances to list engines and voices, and it publishes the results through
 * settingsState.
 */
package net.sylerio.toread

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object AndroidReadAloudEngine {
    private const val SettingsPrefs = "read_aloud_tts"
    private const val SelectedEngineKey = "selected_engine"
    private const val EngineChoiceMadeKey = "engine_choice_made"
    private const val SelectedVoiceKey = "selected_voice"
    private const val UtterancePrefix = "read-aloud-"
    /**
     * An utterance id is one of these prefixes followed by currentIndex, so position 4 gives
     * read-aloud-before-4, read-aloud-speak-4 and read-aloud-after-4.
     */
    private const val BeforePausePrefix = "read-aloud-before-"
    private const val AfterPausePrefix = "read-aloud-after-"
    private const val SpeakPrefix = "read-aloud-speak-"
    /**
     * Language used when no stored voice matches an offline voice of the current engine.
     */
    private val RussianLocale = Locale.forLanguageTag("ru-RU")

    /**
     * Playback state for the UI. stop puts it back to the default ReadAloudState().
     */
    private val mutableState = MutableStateFlow(ReadAloudState())
    val state: StateFlow<ReadAloudState> = mutableState
    private val mutableSettingsState = MutableStateFlow(ReadAloudSettingsState())
    val settingsState: StateFlow<ReadAloudSettingsState> = mutableSettingsState

    private var tts: TextToSpeech? = null
    /**
     * Engine the current instance was built for, where null means the system default. ensureTts
     * compares it with the stored preference.
     */
    private var ttsEngineId: String? = null
    /**
     * Set only by the init callback, so it stays false while an instance is still starting.
     */
    private var ttsReady = false
    /**
     * Position in sentences. The state publishes the sentence's own index field instead.
     */
    private var currentIndex = 0
    /**
     * Play request made before init finished. handleTtsInit carries it out.
     */
    private var shouldSpeakWhenReady = false
    private var bookTitle: String = ""
    private var sentences: List<ReadAloudSentence> = emptyList()
    /**
     * Probes are kept only so that a newer refresh can shut down the one still running.
     */
    private var engineProbe: TextToSpeech? = null
    private var voiceProbe: TextToSpeech? = null

    fun prepare(context: Context, title: String, queue: List<ReadAloudSentence>, startIndex: Int) {
        bookTitle = title
        sentences = queue
        // coerceIn throws on the empty range 0..-1, so an empty queue uses 0..0. For example,
        // startIndex 7 with five sentences becomes 4.
        currentIndex = startIndex.coerceIn(queue.indices.let { if (queue.isEmpty()) 0..0 else it })
        mutableState.value = ReadAloudState(
            active = queue.isNotEmpty(),
            playing = false,
            sentenceIndex = queue.getOrNull(currentIndex)?.index
        )
        // Starts engine init now so that it may already be finished by the time play is called.
        ensureTts(context.applicationContext)
    }

    fun play(context: Context) {
        if (sentences.isEmpty()) return
        ensureTts(context.applicationContext)
        if (!ttsReady) {
            shouldSpeakWhenReady = true
            // Shows playing while init is still pending, so the UI reflects the request at once.
            mutableState.value = mutableState.value.copy(active = true, playing = true, sentenceIndex = sentences[currentIndex].index)
            return
        }
        speakCurrent()
    }

    /**
     * Keeps sentences and currentIndex, so a later play resumes at the same sentence.
     */
    fun stop() {
        shouldSpeakWhenReady = false
        tts?.stop()
        mutableState.value = ReadAloudState()
    }

    @Synchronized
    fun skip(delta: Int) {
        if (sentences.isEmpty()) return
        val wasPlaying = mutableState.value.playing
        // Clamped at both ends: from 0 with delta -1 it stays at 0.
        currentIndex = (currentIndex + delta).coerceIn(sentences.indices)
        mutableState.value = mutableState.value.copy(
            active = true,
            playing = wasPlaying,
            sentenceIndex = sentences[currentIndex].index
        )
        // speakCurrent flushes the engine queue, so the sentence being spoken is cut off and the
        // new one starts.
        if (wasPlaying && ttsReady) speakCurrent()
    }

    fun refreshSettings(context: Context) {
        val appContext = context.applicationContext
        mutableSettingsState.value = mutableSettingsState.value.copy(loading = true, message = null)
        engineProbe?.shutdown()
        // probe is a var so that the init lambda can refer to the instance it belongs to.
        var probe: TextToSpeech? = null
        probe = TextToSpeech(appContext) { status ->
            if (status != TextToSpeech.SUCCESS) {
                mutableSettingsState.value = mutableSettingsState.value.copy(
                    loading = false,
                    message = strings.couldNotLoadAndroidTtsEngines
                )
                probe?.shutdown()
                // Clears the field only if no newer refresh has already replaced this probe.
                if (engineProbe == probe) engineProbe = null
                return@TextToSpeech
            }
            // Labels fall back to the engine name and are sorted without regard to case.
            val engines = probe?.engines.orEmpty()
                .map { engine -> ReadAloudEngineOption(id = engine.name, label = engine.label ?: engine.name) }
                .sortedBy { it.label.lowercase() }
            var selectedId = selectedEngineId(appContext)?.takeIf { selected ->
                engines.any { it.id == selected }
            }
            // RHVoice is picked automatically only while the user has never chosen an engine. The
            // pick is saved so that later calls keep it.
            if (selectedId == null && !readAloudPrefs(appContext).getBoolean(EngineChoiceMadeKey, false)) {
                selectedId = engines.firstOrNull { it.isRhVoice }?.id
                if (selectedId != null) readAloudPrefs(appContext).edit().putString(SelectedEngineKey, selectedId).apply()
            }
            mutableSettingsState.value = mutableSettingsState.value.copy(
                engines = engines,
                selectedEngineId = selectedId
            )
            probe?.shutdown()
            if (engineProbe == probe) engineProbe = null
            // Voices are listed for the engine found here. Null lists those of the default engine.
            refreshVoices(appContext, selectedId)
        }
        engineProbe = probe
    }

    fun selectEngine(context: Context, engineId: String?) {
        val appContext = context.applicationContext
        readAloudPrefs(appContext).edit()
            .putBoolean(EngineChoiceMadeKey, true)
            .putStringOrRemove(SelectedEngineKey, engineId)
            .remove(SelectedVoiceKey)
            .apply()
        // Dropping the current instance makes the next ensureTts build one on the newly chosen
        // engine, so reading in progress pauses at its sentence and the next play goes on there.
        // The stored voice is cleared because voice names belong to an engine.
        resetTts()
        // resetTts has stopped speech, so the state must stop claiming playback.
        mutableState.value = mutableState.value.copy(playing = false)
        mutableSettingsState.value = mutableSettingsState.value.copy(
            selectedEngineId = engineId,
            voices = emptyList(),
            selectedVoiceId = null,
            loading = true,
            message = null
        )
        refreshVoices(appContext, engineId)
    }

    fun selectVoice(context: Context, voiceId: String?) {
        val appContext = context.applicationContext
        readAloudPrefs(appContext).edit().putStringOrRemove(SelectedVoiceKey, voiceId).apply()
        mutableSettingsState.value = mutableSettingsState.value.copy(selectedVoiceId = voiceId)
        applyTtsConfiguration(appContext)
        // Restarts the current sentence so that the new voice takes effect at once.
        if (mutableState.value.playing && ttsReady) speakCurrent()
    }

    private fun ensureTts(context: Context) {
        val appContext = context.applicationContext
        val selectedEngineId = selectedEngineId(appContext)
        // Reuses the instance only while it was built for the engine now stored. After
        // selectEngine changes the preference, it is rebuilt.
        if (tts != null && ttsEngineId == selectedEngineId) return
        resetTts()
        ttsEngineId = selectedEngineId
        // A null engine uses the constructor that picks the system default engine.
        tts = if (selectedEngineId == null) {
            TextToSpeech(appContext) { status ->
                handleTtsInit(appContext, status)
            }
        } else {
            TextToSpeech(appContext, { status ->
                handleTtsInit(appContext, status)
            }, selectedEngineId)
        }
    }

    private fun handleTtsInit(context: Context, status: Int) {
        ttsReady = status == TextToSpeech.SUCCESS
        if (ttsReady) {
            applyTtsConfiguration(context)
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    handleUtteranceDone(utteranceId)
                }

                // Any utterance error ends reading and resets the state.
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = stop()
                override fun onError(utteranceId: String?, errorCode: Int) = stop()
            })
            // Speaks only after configuration and the listener are set, so the first sentence uses
            // the chosen voice and its completion is seen.
            if (shouldSpeakWhenReady) {
                shouldSpeakWhenReady = false
                speakCurrent()
            }
        } else {
            // A failed init drops the broken instance, so the next play builds a new one, and
            // turns a pending play request into a stop.
            resetTts()
            stop()
        }
    }

    private fun speakCurrent() {
        val sentence = sentences.getOrNull(currentIndex) ?: run {
            stop()
            return
        }
        // Builds a fresh state rather than copying, so playing is always true here.
        mutableState.value = ReadAloudState(active = true, playing = true, sentenceIndex = sentence.index)
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "$SpeakPrefix$currentIndex")
        }
        // The first item queued flushes whatever was queued before, and later items are appended.
        // With a 300 ms pause before and 500 ms after, the calls are silence 300 with FLUSH, then
        // the speech with ADD, then silence 500 with ADD.
        var queueMode = TextToSpeech.QUEUE_FLUSH
        if (sentence.pauseBeforeMillis > 0) {
            tts?.playSilentUtterance(sentence.pauseBeforeMillis, queueMode, "$BeforePausePrefix$currentIndex")
            queueMode = TextToSpeech.QUEUE_ADD
        }
        tts?.speak(sentence.spokenText, queueMode, params, "$SpeakPrefix$currentIndex")
        if (sentence.pauseAfterMillis > 0) {
            tts?.playSilentUtterance(sentence.pauseAfterMillis, TextToSpeech.QUEUE_ADD, "$AfterPausePrefix$currentIndex")
        }
    }

    // Utterance callbacks come on the engine's thread while skip runs on the main thread, so both
    // hold the engine's lock.
    @Synchronized
    private fun handleUtteranceDone(utteranceId: String?) {
        // Ignores completions that arrive after stop or an engine switch.
        if (!mutableState.value.playing) return
        // takeIf checks that the prefix was really there. For read-aloud-after-3, speakIndex is
        // null and afterIndex is 3. Before-pause ids match neither prefix and return at the next
        // line.
        val speakIndex = utteranceId?.removePrefix(SpeakPrefix)?.takeIf { it != utteranceId }?.toIntOrNull()
        val afterIndex = utteranceId?.removePrefix(AfterPausePrefix)?.takeIf { it != utteranceId }?.toIntOrNull()
        val doneIndex = speakIndex ?: afterIndex ?: return
        // A completion from a sentence replaced by skip carries an old index and is dropped.
        if (doneIndex != currentIndex) return
        val sentence = sentences.getOrNull(currentIndex) ?: run {
            stop()
            return
        }
        // With a trailing pause queued, advance only once the pause has finished.
        if (speakIndex != null && sentence.pauseAfterMillis > 0) return
        // After the last sentence, reading ends through stop.
        if (currentIndex < sentences.lastIndex) {
            currentIndex += 1
            speakCurrent()
        } else {
            stop()
        }
    }

    private fun refreshVoices(context: Context, engineId: String?) {
        voiceProbe?.shutdown()
        var probe: TextToSpeech? = null
        probe = if (engineId == null) {
            // probe is read when the callback runs, after the assignment below.
            TextToSpeech(context) { status -> handleVoiceProbeInit(context, probe, status) }
        } else {
            TextToSpeech(context, { status -> handleVoiceProbeInit(context, probe, status) }, engineId)
        }
        voiceProbe = probe
    }

    private fun handleVoiceProbeInit(context: Context, probe: TextToSpeech?, status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            mutableSettingsState.value = mutableSettingsState.value.copy(
                loading = false,
                message = strings.couldNotLoadSelectedTtsVoices
            )
            probe?.shutdown()
            if (voiceProbe == probe) voiceProbe = null
            return
        }
        // Voices without a locale and voices that need a network connection are dropped. Russian
        // locales sort first, then by tag, then by name, so ru-RU comes before en-US.
        val voices = probe?.voices.orEmpty()
            .mapNotNull { voice ->
                val locale = voice.locale ?: return@mapNotNull null
                ReadAloudVoiceOption(
                    id = voice.name,
                    label = voice.name,
                    localeTag = locale.toLanguageTag(),
                    networkRequired = voice.isNetworkConnectionRequired
                )
            }
            .filterNot { it.networkRequired }
            .sortedWith(
                compareByDescending<ReadAloudVoiceOption> { it.localeTag.startsWith("ru", ignoreCase = true) }
                    .thenBy { it.localeTag }
                    .thenBy { it.label.lowercase() }
            )
        // A stored voice is kept only if this engine still offers it offline.
        val selected = selectedVoiceId(context)?.takeIf { selectedId ->
            voices.any { it.id == selectedId }
        }
        mutableSettingsState.value = mutableSettingsState.value.copy(
            voices = voices,
            selectedVoiceId = selected,
            loading = false,
            message = if (voices.isEmpty()) strings.noOfflineVoices else null
        )
        // A stored voice that is no longer offered is removed from preferences.
        if (selected == null && selectedVoiceId(context) != null) {
            readAloudPrefs(context).edit().remove(SelectedVoiceKey).apply()
        }
        probe?.shutdown()
        if (voiceProbe == probe) voiceProbe = null
    }

    private fun applyTtsConfiguration(context: Context) {
        val selectedVoice = selectedVoiceId(context)
            ?.let { selectedId -> tts?.voices?.firstOrNull { it.name == selectedId && !it.isNetworkConnectionRequired } }
        if (selectedVoice != null) {
            tts?.setVoice(selectedVoice)
        } else {
            tts?.setLanguage(RussianLocale)
        }
    }

    /**
     * Clearing ttsEngineId makes the next ensureTts build a new instance even if the engine
     * preference is unchanged.
     */
    private fun resetTts() {
        shouldSpeakWhenReady = false
        ttsReady = false
        ttsEngineId = null
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    private fun selectedEngineId(context: Context): String? =
        readAloudPrefs(context).getString(SelectedEngineKey, null)

    private fun selectedVoiceId(context: Context): String? =
        readAloudPrefs(context).getString(SelectedVoiceKey, null)

    private fun readAloudPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(SettingsPrefs, Context.MODE_PRIVATE)

    /**
     * Matches the engine by its package id or by its label.
     */
    private val ReadAloudEngineOption.isRhVoice: Boolean
        get() = id.contains("rhvoice", ignoreCase = true) || label.contains("RHVoice", ignoreCase = true)
}
