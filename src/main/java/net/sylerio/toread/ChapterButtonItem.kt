package net.sylerio.toread

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Item content for the chapter list. index must be a valid position in items. The click reports
 * the index rather than the entry.
 */
private class ChapterButtonItem(
    private val items: List<ChapterEntry>,
    private val onChapterSelected: (Int) -> Unit,
    private val selectedChapter: Int,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        scope.run {
            val chapter = items[index]
            Button(
                onClick = { onChapterSelected(index) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            ) {
                // Only the row at selectedChapter is bold. Other rows pass null and keep the
                // default weight.
                Text(
                    text = chapter.title,
                    fontWeight = if (index == selectedChapter) FontWeight.Bold else null,
                )
            }
        }
    }
}
