/*
 * One read-aloud sentence: indexes, a half-open start..endExclusive span, text and pauses;
 * spokenText defaults to text.
 */
package net.sylerio.toread

data class ReadAloudSentence(
    val index: Int,
    val itemIndex: Int,
    val start: Int,
    val endExclusive: Int,
    val text: String,
    val spokenText: String = text,
    val pauseBeforeMillis: Long = 0,
    val pauseAfterMillis: Long = 0,
)
