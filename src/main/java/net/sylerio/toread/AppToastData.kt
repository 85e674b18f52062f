/*
 * Bundles what one toast needs: its text, an optional action, and display time.
 */
package net.sylerio.toread

internal data class AppToastData(
    val id: Long,
    val message: String,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
    val durationMillis: Long = 1_600L,
)
