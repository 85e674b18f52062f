/*
 * Carries three integer match measures: hit count, hit span and first hit.
 */
package net.sylerio.toread.storage.jdbc

internal data class SearchRank(
    val hitCount: Int,
    val hitSpan: Int,
    val firstHit: Int,
)
