/*
 * Forwards system back presses to onBack through Compose's BackHandler while enabled is true.
 */
package net.sylerio.toread

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, navigationDepth: Int, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
