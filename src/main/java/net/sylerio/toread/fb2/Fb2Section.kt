/*
 * Holds one section two ways: flat paragraph and image lists, plus ordered blocks and nested
 * subsections.
 */
package net.sylerio.toread.fb2

data class Fb2Section(
    val title: String? = null,
    val paragraphs: List<String> = emptyList(),
    val images: List<Fb2ImageRef> = emptyList(),
    val sections: List<Fb2Section> = emptyList(),
    val blocks: List<Fb2Block> = emptyList(),
)
