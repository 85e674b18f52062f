package net.sylerio.toread

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

actual object ReadAloudPlatform {
    actual val isSupported: Boolean = true
    /**
     * Both flows come from the single engine object, so every caller sees the same state.
     */
    actual val state: StateFlow<ReadAloudState> = AndroidReadAloudEngine.state
    actual val settingsState: StateFlow<ReadAloudSettingsState> = AndroidReadAloudEngine.settingsState

    actual fun prepare(bookTitle: String, sentences: List<ReadAloudSentence>, startIndex: Int) {
        // Without an application context, this call silently does nothing.
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.prepare(context, bookTitle, sentences, startIndex)
        // The engine takes the sentences before the service is started.
        ReadAloudService.start(context)
    }

    actual fun play() {
        val context: Context = androidAppContext() ?: return
        // The service is started before playback begins.
        ReadAloudService.start(context)
        AndroidReadAloudEngine.play(context)
    }

    actual fun stop() {
        // stop and skip need no context, so they always reach the engine.
        AndroidReadAloudEngine.stop()
    }

    actual fun skip(delta: Int) {
        AndroidReadAloudEngine.skip(delta)
    }

    actual fun refreshSettings() {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.refreshSettings(context)
    }

    actual fun selectEngine(engineId: String?) {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.selectEngine(context, engineId)
    }

    actual fun selectVoice(voiceId: String?) {
        val context: Context = androidAppContext() ?: return
        AndroidReadAloudEngine.selectVoice(context, voiceId)
    }
}
