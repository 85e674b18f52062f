/*
 * Renders one entry of a continuously scrolling book as a lazy-list item and picks a composable
 * for each ReaderElement kind. The class holds the element list, the current read-aloud sentence
 * and shared book data, and invoke looks up the element at the given list index. Paragraphs and
 * subtitles write their text layout into a shared map keyed by index. Only the item that contains
 * the sentence being read gets a highlight.
 */
package net.sylerio.toread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.text.HyphenationRegistry

internal class ContinuousBookReaderItem(
  private val items: List<ReaderElement>,
  private val highlightedSentence: ReadAloudSentence?,
  private val book: Fb2Book,
  private val onImageOpen: (ViewedBookImage) -> Unit,
  private val hyphenation: HyphenationRegistry,
  private val textLineMetricsByItem: SnapshotStateMap<Int, TextLineMetrics>,
  private val stats: BookStats,
) {

  @Composable
  fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    // The range is non-null only for the item that holds the read-aloud sentence; for example, a
    // sentence at itemIndex 5 with start 10 and endExclusive 42 highlights characters 10 to 41 of
    // item 5 only.
    val itemRange = highlightedSentence
      ?.takeIf { it.itemIndex == index }
      ?.let { sentence -> ReaderSentenceRange(sentence.start, sentence.endExclusive) }

    // Images fit the width, the cover stacks artwork, metadata and stats, and paragraphs indent 8
    // dp per depth level.
    when (item) {
      is ReaderElement.BookImage -> BookImage(
        book = book,
        image = item.image,
        onOpen = onImageOpen,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentScale = ContentScale.Fit,
      )

      is ReaderElement.Cover -> Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CoverAndTitle(book, onImageOpen)
        MetadataCard(book)
        StatsCard(stats)
      }

      is ReaderElement.FixedSpacer -> {
        Spacer(Modifier.height(item.heightDp.dp))
      }

      is ReaderElement.Paragraph -> ReaderText(
        text = item.text,
        language = book.language,
        hyphenation = hyphenation,
        style = readerParagraphTextStyle(book.language),
        textAlign = TextAlign.Justify,
        modifier = Modifier.padding(start = (item.depth * 8).dp, end = 0.dp),
        highlightedRange = itemRange,
        onTextLayout = remember(textLineMetricsByItem, index) {
          // The callback is remembered per map and index so recompositions reuse it, and it
          // records this item's line metrics under its index.
          recordLineMetrics(textLineMetricsByItem, index)
        },
      )

      is ReaderElement.Subtitle -> ReaderText(
        text = item.text,
        language = book.language,
        hyphenation = hyphenation,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
        highlightedRange = itemRange,
        onTextLayout = remember(textLineMetricsByItem, index) {
          // Subtitles record metrics the same way paragraphs do, so both text kinds share one map
          // keyed by index.
          recordLineMetrics(textLineMetricsByItem, index)
        },
      )

      ReaderElement.SectionSeparator -> {
        // A 2 dp tall, full-width bar in the secondary fixed-dim color marks a section break.
        Spacer(
          Modifier
            .height(2.dp)
            .background(MaterialTheme.colorScheme.secondaryFixedDim)
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
        )
      }

      is ReaderElement.SectionTitle -> Text(
        text = item.title,
        style = when (item.depth) {
          // Depth 0 uses the largest style with 36 sp lines, depth 1 and deeper use 28 sp, and a
          // title inside the read-aloud sentence gets a whole background instead of a character
          // range.
          0 -> MaterialTheme.typography.headlineMedium
          1 -> MaterialTheme.typography.titleLarge
          else -> MaterialTheme.typography.titleMedium
        },
        lineHeight = if (item.depth == 0) 36.sp else 28.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
          .fillMaxWidth()
          .then(
            if (itemRange != null) Modifier.background(MaterialTheme.colorScheme.secondaryContainer)
            else Modifier
          )
          .padding(
            start = (item.depth * 12).dp,
            top = if (item.depth == 0) 22.dp else 14.dp,
            bottom = 4.dp,
          ),
      )
    }
  }
}
