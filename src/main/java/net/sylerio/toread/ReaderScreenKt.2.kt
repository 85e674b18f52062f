package net.sylerio.toread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.sylerio.toread.fb2.Fb2Book

// Starts reading aloud from the first sentence at or after the first visible item.
private fun startReadAloud(
    plan: ReaderContentPlan,
    listState: LazyListState,
    book: Fb2Book,
    readAloudActive: MutableState<Boolean>,
) {
    val index = plan.sentenceIndexAtOrAfterItem(listState.firstVisibleItemIndex)
    ReadAloudPlatform.prepare(book.title, plan.sentences, index)
    readAloudActive.value = true
    ReadAloudPlatform.play()
}

@Composable
private fun BookViewContent(
    book: Fb2Book,
    navTree: BookStats,
    listState: LazyListState,
    plan: ReaderContentPlan,
    highlight: ReadAloudSentence?,
    onSentenceTap: (Int) -> Unit,
    readAloud: State<ReadAloudState>,
    readAloudActive: MutableState<Boolean>,
    navOpen: MutableState<Boolean>,
    padding: PaddingValues,
) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(readerBackground()),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ContinuousBookReader(
                book = book,
                navTree = navTree,
                listState = listState,
                modifier = Modifier.weight(1f),
                plan = plan,
                readAloudHighlight = highlight,
                onSentenceTap = onSentenceTap,
            )
            if (readAloudActive.value && readAloud.value.active) {
                ReadAloudPanel(
                    playing = readAloud.value.playing,
                    onPlayPause = {
                        if (readAloud.value.playing) {
                            ReadAloudPlatform.stop()
                            readAloudActive.value = false
                        } else {
                            ReadAloudPlatform.play()
                        }
                    },
                    onSkipBack = { ReadAloudPlatform.skip(-1) },
                    onSkipForward = { ReadAloudPlatform.skip(1) },
                    onRefreshSettings = {
                        ReadAloudPlatform.refreshSettings()
                        navOpen.value = true
                    },
                )
            }
        }
    }
}
