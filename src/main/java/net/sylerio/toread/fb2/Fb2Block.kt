/*
 * A closed set of FB2 block kinds, so a `when` over them can be exhaustive.
 */
package net.sylerio.toread.fb2

sealed interface Fb2Block {
    data class Paragraph(val content: Fb2Text) : Fb2Block

    data class Subtitle(val content: Fb2Text) : Fb2Block

    data class Image(val image: Fb2ImageRef) : Fb2Block

    /**
     * Carries no data, so a single shared instance stands for every empty line.
     */
    data object EmptyLine : Fb2Block
}
