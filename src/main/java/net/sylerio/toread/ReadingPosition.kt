/*
 * Holds a saved scroll place: the first visible list item and its pixel offset into that item.
 */
package net.sylerio.toread

data class ReadingPosition(
    val itemIndex: Int,
    val scrollOffset: Int,
)
