/*
 * Draws one Fb2Block of a lazy list by index, with one composable for each block type. An empty
 * line becomes a spacer, an image is fitted to full width, and a paragraph uses the book-language
 * text style with hyphenation. A subtitle is drawn as centred semibold text with extra space
 * above. The class holds the block list, the book and the hyphenation registry, so invoke needs
 * only the item scope and an index.
 */
package net.sylerio.toread

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.sylerio.toread.fb2.Fb2Block
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.text.HyphenationRegistry

private class ReaderPaneBlockItem(
    private val items: List<Fb2Block>,
    private val book: Fb2Book,
    private val hyphenation: HyphenationRegistry,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // run makes the LazyItemScope the receiver while the block composables are called.
        scope.run {
            // The index must lie within items, or the list lookup throws.
            when (val block = items[index]) {
                Fb2Block.EmptyLine -> Spacer(Modifier.height(16.dp))
                is Fb2Block.Image -> BookImage(
                    book,
                    block.image,
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    ContentScale.Fit,
                )
                is Fb2Block.Paragraph -> ReaderText(
                    block.content,
                    book.language,
                    hyphenation,
                    readerParagraphTextStyle(book.language),
                    TextAlign.Unspecified,
                )
                is Fb2Block.Subtitle -> ReaderText(
                    block.content,
                    book.language,
                    hyphenation,
                    MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    TextAlign.Center,
                    Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
                )
            }
        }
    }
}
