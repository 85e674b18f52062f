/*
 * Holds the reader elements together with their read-aloud sentences.
 */
package net.sylerio.toread

data class ReaderContentPlan(
    val elements: List<ReaderElement>,
    val sentences: List<ReadAloudSentence>,
) {
    /**
     * Returns the first sentence whose item is at or after itemIndex. Past the end it falls back
     * to the last sentence, and it returns 0 when there are no sentences.
     */
    fun sentenceIndexAtOrAfterItem(itemIndex: Int): Int =
        sentences.firstOrNull { it.itemIndex >= itemIndex }?.index ?: sentences.lastOrNull()?.index ?: 0
}
