/*
 * Bundles a title, an Fb2Section and an integer depth into one entry.
 */
package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Section

internal data class ChapterEntry(
    val title: String,
    val section: Fb2Section,
    val depth: Int,
)
