package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2ImageRef
import net.sylerio.toread.fb2.Fb2Text

/**
 * One rendered item of a section's content.
 */
sealed interface ReaderElement {
    /** Cover art. */
    data object Cover : ReaderElement

    /** A section/chapter title at the given [depth]. */
    data class SectionTitle(val title: String, val depth: Int) : ReaderElement

    /** A subtitle block inside a section. */
    data class Subtitle(val text: Fb2Text) : ReaderElement

    /**
     * A body paragraph at the given [depth].
     */
    data class Paragraph(val text: Fb2Text, val depth: Int) : ReaderElement

    /**
     * A fixed blank band [heightDp] dp tall.
     */
    data class FixedSpacer(val heightDp: Int) : ReaderElement

    /**
     * An FB2 section separator.
     */
    data object SectionSeparator : ReaderElement

    /** An inline image referenced by [image]. */
    data class BookImage(val image: Fb2ImageRef) : ReaderElement
}
