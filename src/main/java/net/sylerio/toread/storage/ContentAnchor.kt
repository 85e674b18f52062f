package net.sylerio.toread.storage

/**
 * A position in a book body, stored in the anchor columns of reading_states, bookmarks and notes.
 */
data class ContentAnchor(
    val version: Int,
    val canonicalCharOffset: Long? = null,
    val canonicalTokenOffset: Long? = null,
    val progress: Double? = null,
    val exact: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val fingerprintsJson: String? = null,
    val formatHintsJson: String? = null,
)
