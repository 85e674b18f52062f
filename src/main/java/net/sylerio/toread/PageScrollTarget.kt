/*
 * Pairs an item index with a scroll offset to describe one scroll position.
 */
package net.sylerio.toread

internal data class PageScrollTarget(
    val itemIndex: Int,
    val scrollOffset: Int,
)
