package net.sylerio.toread

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row of the chapter list. The click is reported through onClick; DetailsPane's reports the
 * row's index.
 */
@Composable
internal fun ChapterButton(
    chapter: ChapterEntry,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
    ) {
        ChapterButtonLabel(chapter, selected)
    }
}
