package net.sylerio.toread

/** Character range for one sentence; [pauseAfterMillis] is the pause after it. */
internal data class ReaderSentenceRange(
    val start: Int,
    val endExclusive: Int,
    val pauseAfterMillis: Long = 0,
)
