/*
 * Stops read-aloud through ReadAloudPlatform when the owning Compose effect is disposed.
 */
package net.sylerio.toread

import androidx.compose.runtime.DisposableEffectResult

private class ReadAloudDisposable : DisposableEffectResult {
    override fun dispose() {
        ReadAloudPlatform.stop()
    }
}
