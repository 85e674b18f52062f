/*
 * Maps a pixel offset to the top of the text line that covers it.
 */
package net.sylerio.toread

internal data class TextLineMetrics(
    val lineTops: List<Int>,
    val lineBottoms: List<Int>,
) {
    /**
     * Scans lines in order with bottoms exclusive, so with lines [0,20) and [20,40) an offset of
     * 20 returns 20, and 40 returns null.
     */
    fun lineTopContaining(offsetPx: Int): Int? {
        for (i in lineTops.indices) {
            if (offsetPx >= lineTops[i] && offsetPx < lineBottoms[i]) return lineTops[i]
        }
        return null
    }
}
