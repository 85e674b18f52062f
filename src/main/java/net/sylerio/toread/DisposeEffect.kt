/*
 * Wraps a callback as a Compose DisposableEffectResult, so each dispose() call runs that callback.
 */
package net.sylerio.toread

import androidx.compose.runtime.DisposableEffectResult

fun DisposeEffect(onDisposeEffect: () -> Unit) =
    object : DisposableEffectResult {
        override fun dispose() {
            onDisposeEffect()
        }
    }
