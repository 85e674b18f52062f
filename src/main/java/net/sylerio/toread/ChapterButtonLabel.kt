/*
 * Renders one chapter's title as a label in a row, bold when selected and indented 12 dp per
 * nesting level; for example, depth 2 gives 24 dp of start padding.
 */
package net.sylerio.toread

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ChapterButtonLabel(
  chapter: ChapterEntry,
  selected: Boolean,
) {
  // Titles are capped at two lines, and full width keeps start alignment anchored to the indented
  // edge.
  Text(
    text = chapter.title,
    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    textAlign = TextAlign.Start,
    maxLines = 2,
    modifier = Modifier.fillMaxWidth().padding(start = (chapter.depth * 12).dp),
  )
}
