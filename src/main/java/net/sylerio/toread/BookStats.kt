/*
 * Totals words, sections and images for a parsed book by walking its sections in flattened form.
 */
package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Book

data class BookStats(
    val words: Int,
    val sections: Int,
    val images: Int,
) {
    companion object {
        fun from(book: Fb2Book): BookStats {
            val flat = flattenSections(book.sections)
            // A paragraph that starts with whitespace splits into an empty first token, and the
            // blank filter drops it, so " a b" counts as 2 words.
            val words = flat.sumOf { entry ->
                entry.section.paragraphs.sumOf { paragraph -> paragraph.split(Regex("\\s+")).count { it.isNotBlank() } }
            }
            // Images are counted from each section plus the book's body and cover image lists.
            val images = flat.sumOf { entry -> entry.section.images.size } + book.bodyImages.size + book.coverImages.size
            return BookStats(words = words, sections = flat.size, images = images)
        }
    }
}
