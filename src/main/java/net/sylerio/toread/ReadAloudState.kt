/*
 * Narration status: active keeps the service running, and playing picks the play or stop button.
 */
package net.sylerio.toread

data class ReadAloudState(
    val active: Boolean = false,
    val playing: Boolean = false,
    val sentenceIndex: Int? = null,
)
