/*
 * Forwards read-aloud commands and state to AndroidReadAloudEngine and reports support as true.
 * Calls that need a Context fetch the app context first and do nothing when androidAppContext
 * returns null; stop and skip need no context. prepare hands the sentences to the engine before
 * starting ReadAloudService, while play starts the service before asking the engine to play.
 */
package net.sylerio.toread

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

object ReadAloudPlatform {
    val isSupported: Boolean = true
    /**
     * Both flows are the engine's own objects, so collectors see engine updates directly.
     */
    val state: StateFlow<ReadAloudState> = AndroidReadAloudEngine.state
    val settingsState: StateFlow<ReadAloudSettingsState> = AndroidReadAloudEngine.settingsState

    fun prepare(bookTitle: String, sentences: List<ReadAloudSentence>, startIndex: Int) {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.prepare(context, bookTitle, sentences, startIndex)
        ReadAloudService.start(context)
    }

    fun play() {
        val context: Context = androidAppContext() ?: return
        ReadAloudService.start(context)
        AndroidReadAloudEngine.play(context)
    }

    fun stop() {
        AndroidReadAloudEngine.stop()
    }

    fun skip(delta: Int) {
        AndroidReadAloudEngine.skip(delta)
    }

    fun refreshSettings() {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.refreshSettings(context)
    }

    fun selectEngine(engineId: String?) {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.selectEngine(context, engineId)
    }

    fun selectVoice(voiceId: String?) {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.selectVoice(context, voiceId)
    }
}
