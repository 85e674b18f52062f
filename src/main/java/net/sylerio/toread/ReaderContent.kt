/*
 * Lays out an FB2 book for reading in Compose and builds the sentence list used for reading it
 * aloud. buildReaderContentPlan flattens the section tree into a list of ReaderElements. Alongside
 * it, it builds ReadAloudSentences whose itemIndex and character offsets point into that list, so
 * ContinuousBookReader can highlight the sentence being read by matching its LazyColumn item
 * index. ReaderText turns Fb2Text into a styled, hyphenated AnnotatedString, split at the
 * highlight range, and reports each layout so the reader can record line positions per item. Touch
 * taps then page by one viewport, snapping to the top of the text line cut by the viewport edge
 * when those positions are known. DetailsPane, ReaderPane and the cards show metadata, the
 * contents and a single section.
 */
package net.sylerio.toread

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import net.sylerio.toread.fb2.Fb2Block
import net.sylerio.toread.fb2.Fb2Book
import net.sylerio.toread.fb2.Fb2ImageRef
import net.sylerio.toread.fb2.Fb2Section
import net.sylerio.toread.fb2.Fb2Text
import net.sylerio.toread.fb2.Fb2TextSpan
import net.sylerio.toread.fb2.Fb2TextStyle
import net.sylerio.toread.text.HyphenationRegistry
import net.sylerio.toread.text.SoftHyphen

@Composable
fun ContinuousBookReader(
    book: Fb2Book,
    stats: BookStats,
    listState: LazyListState,
    modifier: Modifier = Modifier,
    contentPlan: ReaderContentPlan = remember(book) { buildReaderContentPlan(book) },
    highlightedSentence: ReadAloudSentence? = null,
    onImageOpen: (ViewedBookImage) -> Unit = {},
) {
    // One registry is kept for the whole composition and passed to every ReaderText item, so all
    // items hyphenate through the same instance.
    val hyphenation = remember { HyphenationRegistry() }
    val scope = rememberCoroutineScope()
    // Keyed by LazyColumn item index, which equals the element's index in contentPlan.elements; a
    // new plan starts with an empty map, so indices from an older plan are not reused.
    val textLineMetricsByItem = remember(contentPlan) { mutableStateMapOf<Int, TextLineMetrics>() }

    // Page turns run on the composition's coroutine scope, and each tap launches its own animated
    // scroll.
    LazyColumn(
        state = listState,
        modifier = modifier.background(MaterialTheme.colorScheme.surface)
            .pageTurnOnTouchTap(
                onPageDown = { scope.launch { listState.pageScrollByPage(1, textLineMetricsByItem) } },
                onPageUp = { scope.launch { listState.pageScrollByPage(-1, textLineMetricsByItem) } },
            ),
        contentPadding = PaddingValues(6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The highlight reaches only the item whose index matches the sentence's itemIndex, and
        // its start and endExclusive are offsets into that element's plain text, as
        // buildReaderContentPlan computed them.
        itemsIndexed(contentPlan.elements) { index, element ->
            val highlightedRange = highlightedSentence
                ?.takeIf { it.itemIndex == index }
                ?.let { ReaderSentenceRange(it.start, it.endExclusive) }
            // Only Paragraph and Subtitle items record line metrics, refreshed on every layout so
            // they follow resizing or font changes; a page edge that lands on a title, image or
            // spacer falls back to a plain viewport-height scroll.
            when (element) {
                // The Cover element reuses the header cards that DetailsPane shows, without its
                // section labels.
                ReaderElement.Cover -> Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    CoverAndTitle(book, onImageOpen)
                    MetadataCard(book)
                    StatsCard(stats)
                }
                ReaderElement.SectionSeparator -> HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                is ReaderElement.BookImage -> BookImage(
                    book = book,
                    image = element.image,
                    modifier = Modifier.fillMaxWidth(),
                    onOpen = onImageOpen,
                )
                is ReaderElement.FixedSpacer -> Spacer(modifier = Modifier.height(element.heightDp.dp))
                is ReaderElement.Paragraph -> ReaderText(
                    text = element.text,
                    language = book.language,
                    hyphenation = hyphenation,
                    style = readerParagraphTextStyle(book.language),
                    textAlign = TextAlign.Justify,
                    highlightedRange = highlightedRange,
                    onTextLayout = {
                        textLineMetricsByItem[index] = it.toTextLineMetrics()
                    },
                )
                is ReaderElement.SectionTitle -> ReaderText(
                    text = Fb2Text(listOf(Fb2TextSpan(element.title.uppercase(), setOf(Fb2TextStyle.Strong)))),
                    language = book.language,
                    hyphenation = hyphenation,
                    style = MaterialTheme.typography.titleSmall,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.padding(top = 8.dp),
                    highlightedRange = highlightedRange,
                )
                is ReaderElement.Subtitle -> ReaderText(
                    text = element.text,
                    language = book.language,
                    hyphenation = hyphenation,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Start,
                    highlightedRange = highlightedRange,
                    onTextLayout = {
                        textLineMetricsByItem[index] = it.toTextLineMetrics()
                    },
                )
            }
        }
    }
}

/**
 * Each gesture waits for a first down and its release, and non-touch pointers such as a mouse are
 * ignored. waitForUpOrCancellation returns null when the pointer's changes are consumed, as when
 * the list takes a drag, or when it leaves the bounds, so scrolls and cancelled presses turn no
 * page.
 */
private fun Modifier.pageTurnOnTouchTap(
    onPageDown: () -> Unit,
    onPageUp: () -> Unit,
): Modifier = this.pointerInput(onPageDown, onPageUp) {
    awaitEachGesture {
        val down = awaitFirstDown()
        if (down.type != PointerType.Touch) return@awaitEachGesture
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        // Taps in the upper half turn back, the rest turn forward.
        if (up.position.y < size.height / 2) onPageUp() else onPageDown()
    }
}

/**
 * Tries a line-aligned target first; when none is found the list scrolls by one viewport height
 * times direction, so callers pass 1 or -1.
 */
internal suspend fun LazyListState.pageScrollByPage(
    direction: Int,
    textLineMetricsByItem: Map<Int, TextLineMetrics>,
) {
    pageScrollTarget(direction, textLineMetricsByItem)
        ?.also { target ->
            animateScrollToItem(
                index = target.itemIndex,
                scrollOffset = target.scrollOffset,
            )
        }
        ?: animateScrollBy(pageScrollDistance() * direction)
}

/**
 * Viewport height in pixels, clamped at zero so an unmeasured list never yields a reversed scroll.
 */
private fun LazyListState.pageScrollDistance(): Float = layoutInfo.let { layoutInfo ->
    (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat().coerceAtLeast(0f)
}

// Finds the text line cut by the viewport edge so that the next page starts at its top.
private fun LazyListState.pageScrollTarget(
    direction: Int,
    textLineMetricsByItem: Map<Int, TextLineMetrics>,
): PageScrollTarget? {
    val layoutInfo = layoutInfo
    val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // Forward, the target is the viewport's bottom edge; backward, it is one viewport height above
    // the top edge. For example, a viewport from 0 to 1000 gives 1000 or -1000.
    val targetOffset = if (direction > 0) {
        layoutInfo.viewportEndOffset
    } else {
        layoutInfo.viewportStartOffset - viewportHeight
    }
    // Only items in visibleItemsInfo are checked, so a backward target is found only when a
    // visible item reaches that far above the viewport; otherwise null sends the caller to the
    // plain scroll.
    val targetItem = layoutInfo.visibleItemsInfo.firstOrNull { item ->
        targetOffset >= item.offset && targetOffset < item.offset + item.size
    } ?: return null
    // The offset is moved into the item's own coordinates: with item.offset 700 and a target of
    // 1000, lineTopContaining receives 300. A missing metrics entry or a null result also yields
    // null.
    val lineTop = textLineMetricsByItem[targetItem.index]
        ?.lineTopContaining(targetOffset - targetItem.offset)
        ?: return null

    // scrollOffset is the distance inside the item that animateScrollToItem scrolls past the
    // viewport start, so the chosen line top becomes the first visible row.
    return PageScrollTarget(
        itemIndex = targetItem.index,
        scrollOffset = lineTop,
    )
}

/**
 * Rounds each line's top and bottom to whole pixels, giving two lists of equal length indexed by
 * line number, in the same integer units as LazyListItemInfo offsets.
 */
internal fun TextLayoutResult.toTextLineMetrics(): TextLineMetrics {
    return TextLineMetrics(
        lineTops = (0 until lineCount).map { getLineTop(it).roundToInt() },
        lineBottoms = (0 until lineCount).map { getLineBottom(it).roundToInt() },
    )
}

/**
 * The book info list: cover, metadata, statistics, the extras (null while they load) and the
 * contents.
 */
@Composable
internal fun DetailsPane(
    book: Fb2Book,
    stats: BookStats,
    chapters: List<ChapterEntry>,
    selectedChapter: Int,
    onChapterSelected: (Int) -> Unit,
    extras: BookInfoExtras?,
    onImageOpen: (ViewedBookImage) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The whole header, including cover, metadata, statistics and extras, is one lazy item, so
        // it composes and scrolls as a unit.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                CoverAndTitle(book, onImageOpen)
                SectionLabel(strings.titleInfo)
                MetadataCard(book)
                SectionLabel(strings.statistics)
                StatsCard(stats)
                BookInfoExtrasSection(extras)
            }
        }

        item {
            SectionLabel(strings.contents)
        }

        // Selection is by position in chapters, so the index passed to onChapterSelected matches
        // selectedChapter only while the caller uses this same list, such as one from
        // flattenSections.
        itemsIndexed(chapters) { index, chapter ->
            ChapterButton(
                chapter = chapter,
                selected = index == selectedChapter,
                onClick = { onChapterSelected(index) },
            )
        }
    }
}

@Composable
fun CoverAndTitle(book: Fb2Book, onImageOpen: (ViewedBookImage) -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the first body image when there is no cover; with both lists empty,
        // BookImage gets null and shows its placeholder text.
        BookImage(
            book = book,
            image = book.coverImages.firstOrNull() ?: book.bodyImages.firstOrNull(),
            modifier = Modifier.width(112.dp).aspectRatio(0.68f),
            contentScale = ContentScale.Crop,
            onOpen = onImageOpen,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = book.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // Authors are comma-joined by display name, and an empty list or blank names show the
            // unknown-author string.
            Text(
                text = book.authors.joinToString { it.displayName }.ifBlank { strings.unknownAuthor },
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.titleMedium,
            )
            // Date and upper-cased language are joined by a bar, and whichever is null is left
            // out; with both null the line is empty text.
            Text(
                text = listOfNotNull(book.date, book.language?.uppercase())
                    .joinToString("  |  "),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun MetadataCard(book: Fb2Book) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = quietCardColors(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each field falls back to the not-specified string when its joined value is blank or,
            // for the source language, null.
            DetailLine(strings.genres, book.genres.joinToString().ifBlank { strings.notSpecified })
            DetailLine(
                strings.translator,
                book.translators.joinToString { it.displayName }.ifBlank { strings.notSpecified },
            )
            DetailLine(strings.source, book.sourceLanguage?.uppercase() ?: strings.notSpecified)

            val annotation = book.annotation
            if (!annotation.isNullOrBlank()) {
                Text(
                    text = annotation,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 20.sp
                )
            }
            if (book.sequences.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    book.sequences.forEach {
                        // A sequence chip reads its name plus " #" and the number when one is set,
                        // for example "Saga #3", or just "Saga" without one.
                        Chip("${it.name}${it.number?.let { n -> " #$n" }.orEmpty()}")
                    }
                }
            }
        }
    }
}

@Composable
fun StatsCard(stats: BookStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = quietCardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The word count goes through formatCompact, while sections and images print plain
            // counts.
            StatBlock(strings.words, stats.words.formatCompact())
            StatBlock(strings.sections, stats.sections.toString())
            StatBlock(strings.images, stats.images.toString())
        }
    }
}

@Composable
internal fun ReaderPane(
    book: Fb2Book,
    section: Fb2Section?,
    modifier: Modifier = Modifier,
) {
    val hyphenation = remember { HyphenationRegistry() }
    // Blocks are derived once per section; a null section gives an empty list, leaving only the
    // heading between the two spacers.
    val blocks = remember(section) { section?.let { readableBlocks(it) } ?: emptyList() }

    LazyColumn(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Spacer(modifier = Modifier.height(15.dp))
        }
        item {
            // Falls back to the book title when the section or its title is null; a blank section
            // title is shown as it is.
            Text(
                text = section?.title ?: book.title,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                lineHeight = 36.sp,
            )
        }
        // Unlike ContinuousBookReader, no highlight or line metrics are passed here, so this pane
        // only displays text.
        items(blocks) { block ->
            when (block) {
                is Fb2Block.Paragraph -> ReaderText(
                    text = block.content,
                    language = book.language,
                    hyphenation = hyphenation,
                    style = readerParagraphTextStyle(book.language),
                    textAlign = TextAlign.Justify,
                )

                is Fb2Block.Image -> BookImage(
                    book = book,
                    image = block.image,
                    modifier = Modifier.fillMaxWidth(),
                )

                // An empty line becomes the same 16 dp gap that buildReaderContentPlan uses for
                // it.
                Fb2Block.EmptyLine -> Spacer(modifier = Modifier.height(16.dp))

                is Fb2Block.Subtitle -> ReaderText(
                    text = block.content,
                    language = book.language,
                    hyphenation = hyphenation,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Start,
                )
            }
        }
        item {
            Spacer(modifier = Modifier.height(22.dp))
        }
    }
}

@Composable
internal fun ReaderText(
    text: Fb2Text,
    language: String?,
    hyphenation: HyphenationRegistry,
    style: TextStyle,
    textAlign: TextAlign,
    modifier: Modifier = Modifier,
    highlightedRange: ReaderSentenceRange? = null,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // Rebuilt on every recomposition; the text is split at the highlight before hyphenation, so
    // highlight offsets refer to the unhyphenated text.
    val annotated = text.toAnnotatedString(
        language = language,
        hyphenation = hyphenation,
        highlightedRange = highlightedRange,
        highlightColor = MaterialTheme.colorScheme.secondaryContainer,
    )
    // Soft-hyphen dashes are drawn only on desktop, while readerParagraphTextStyle turns on
    // Hyphens.Auto only on Android.
    val showSoftHyphenMarkers = isDesktopPlatform
    // Keyed on the annotated text, so a new string starts at null and no dashes are drawn from a
    // layout of older text.
    val layoutState = remember(annotated) { mutableStateOf<TextLayoutResult?>(null) }
    val softHyphenColor = MaterialTheme.colorScheme.onSurface

    Text(
        text = annotated,
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (showSoftHyphenMarkers) {
                    // Draws a visible dash where a line breaks at a soft hyphen.
                    Modifier
                        .drawWithContent {
                            // The text is drawn first so dashes sit on top of it, and nothing
                            // extra is drawn until the first layout arrives.
                            drawContent()
                            val layout = layoutState.value ?: return@drawWithContent
                            val plainText = layout.layoutInput.text.text
                            // Dash size scales with the font size, using 18 sp when the style
                            // leaves the size unspecified.
                            val fontSize = if (style.fontSize.isSpecified) {
                                style.fontSize
                            } else {
                                18.sp
                            }
                            val fontSizePx = fontSize.toPx()
                            // At a 36 px font the dash is about 12.96 px long, starts 1.56 px
                            // after the line's right edge, is 1.98 px thick (never under 1 px) and
                            // sits 11.52 px above the baseline.
                            val markLength = fontSizePx * 0.36f
                            val markGap = markLength * 0.12f
                            val markWidth = maxOf(1f, fontSizePx * 0.055f)
                            val markYOffset = fontSizePx * 0.32f

                            for (lineIndex in 0 until layout.lineCount) {
                                if (!layout.endsAtSoftHyphen(plainText, lineIndex)) continue

                                // Clamped to the drawing area's full width; the 8 dp end padding
                                // applied after this modifier narrows only the text, leaving that
                                // space free for a dash after a full line.
                                val startX = minOf(
                                    layout.getLineRight(lineIndex) + markGap,
                                    size.width - markLength,
                                )
                                val y = layout.getLineBaseline(lineIndex) - markYOffset
                                drawLine(
                                    color = softHyphenColor,
                                    start = Offset(startX, y),
                                    end = Offset(startX + markLength, y),
                                    strokeWidth = markWidth,
                                    cap = StrokeCap.Square,
                                )
                            }
                        }
                        .padding(end = 8.dp)
                } else {
                    Modifier
                },
            ),
        style = style,
        textAlign = textAlign,
        onTextLayout = {
            layoutState.value = it
            onTextLayout(it)
        },
    )
}

@Composable
internal fun readerParagraphTextStyle(language: String?): TextStyle {
    // Android gets a slightly larger and lighter face (19 sp, weight 350), zero letter spacing,
    // paragraph line breaking and automatic hyphenation; other platforms keep the theme's letter
    // spacing and unspecified breaking. A null or blank language leaves the locale list unset.
    return MaterialTheme.typography.bodyLarge.copy(
        fontSize = if (isAndroidPlatform) 19.sp else 18.sp,
        fontWeight = if (isAndroidPlatform) FontWeight(350) else FontWeight.Normal,
        letterSpacing = if (isAndroidPlatform) 0.sp else MaterialTheme.typography.bodyLarge.letterSpacing,
        localeList = language?.takeIf { it.isNotBlank() }?.let { LocaleList(Locale(it)) },
        lineHeight = 26.sp,
        lineBreak = if (isAndroidPlatform) LineBreak.Paragraph else LineBreak.Unspecified,
        hyphens = if (isAndroidPlatform) Hyphens.Auto else Hyphens.Unspecified,
    )
}

/**
 * With visibleEnd false, getLineEnd is the exclusive end including trailing characters, so a soft
 * hyphen counts either as the line's last character or as the next line's first. Offsets outside
 * the text give null and count as no.
 */
private fun TextLayoutResult.endsAtSoftHyphen(
    plainText: String,
    lineIndex: Int,
): Boolean {
    val lineEnd = getLineEnd(lineIndex, visibleEnd = false)
    if (plainText.getOrNull(lineEnd - 1) == SoftHyphen) return true
    return plainText.getOrNull(lineEnd) == SoftHyphen
}

@Composable
internal fun BookImage(
    book: Fb2Book,
    image: Fb2ImageRef?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onOpen: (ViewedBookImage) -> Unit = {},
) {
    // Lookup and decoding are remembered per book and image, and per binary, so recomposition does
    // not decode again.
    val binary = remember(book, image) { image?.let { book.binaryFor(it) } }
    val bitmap = remember(binary) { binary?.decodeBookImage() }
    // The alt text is the description unless it is null or blank, in which case the book title is
    // used.
    val description = image?.alt?.ifBlank { null } ?: book.title

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(
                if (bitmap != null && binary != null) {
                    // Clicking is enabled only once a bitmap exists, so an image that is missing
                    // or not decoded never opens the viewer; the bytes are collected at click
                    // time.
                    Modifier.clickable {
                        onOpen(
                            ViewedBookImage(
                                bitmap = bitmap,
                                bytes = binary.imageBytes(),
                                mimeType = binary.contentType,
                                title = description,
                            ),
                        )
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = description,
                modifier = Modifier.fillMaxWidth(),
                contentScale = contentScale,
            )
        } else {
            Text(
                text = strings.noImage,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

private fun Fb2Text.toAnnotatedString(
    language: String?,
    hyphenation: HyphenationRegistry,
    highlightedRange: ReaderSentenceRange?,
    highlightColor: Color,
): AnnotatedString {
    // Counts characters of the original span text, not the hyphenated output, so it lines up with
    // offsets from plainText and sentenceRanges for the same Fb2Text.
    var plainOffset = 0
    return buildAnnotatedString {
        // Each style flag maps to its own SpanStyle field; a span marked both Superscript and
        // Subscript gets the superscript shift.
        spans.forEach { span ->
            val pushed = pushStyle(
                SpanStyle(
                    fontWeight = if (Fb2TextStyle.Strong in span.styles) FontWeight.Bold else null,
                    fontStyle = if (Fb2TextStyle.Emphasis in span.styles) FontStyle.Italic else null,
                    fontFamily = if (Fb2TextStyle.Code in span.styles) FontFamily.Monospace else null,
                    baselineShift = when {
                        Fb2TextStyle.Superscript in span.styles -> BaselineShift.Superscript
                        Fb2TextStyle.Subscript in span.styles -> BaselineShift.Subscript
                        else -> null
                    },
                    textDecoration = if (Fb2TextStyle.Strikethrough in span.styles) {
                        TextDecoration.LineThrough
                    } else {
                        null
                    },
                ),
            )
            // Popping in finally keeps the style stack balanced even if appending throws.
            try {
                appendWithHighlight(
                    text = span.text,
                    plainOffset = plainOffset,
                    highlightedRange = highlightedRange,
                    highlightColor = highlightColor,
                    language = language,
                    hyphenation = hyphenation,
                )
            } finally {
                pop(pushed)
            }
            plainOffset += span.text.length
        }
    }
}

private fun AnnotatedString.Builder.appendWithHighlight(
    text: String,
    plainOffset: Int,
    highlightedRange: ReaderSentenceRange?,
    highlightColor: Color,
    language: String?,
    hyphenation: HyphenationRegistry,
) {
    // Without a highlight the span is hyphenated in one piece.
    if (highlightedRange == null) {
        append(hyphenation.hyphenate(text, language))
        return
    }

    // Walks the span in pieces that lie wholly inside or outside the range, hyphenating each on
    // its own. For a 17-character span at plainOffset 10 with range 16 to 22: piece 0 to 6 is
    // plain, 6 to 12 is highlighted (22 minus 10), and 12 to 17 is plain.
    var localIndex = 0
    while (localIndex < text.length) {
        val absoluteIndex = plainOffset + localIndex
        val shouldHighlight = absoluteIndex >= highlightedRange.start &&
            absoluteIndex < highlightedRange.endExclusive
        val nextLocalIndex = if (shouldHighlight) {
            min(text.length, highlightedRange.endExclusive - plainOffset)
        } else {
            // Before the range, the piece stops where the range begins; once past it, the computed
            // stop is not ahead of localIndex, so the rest of the span is taken, which also
            // guarantees progress.
            val nextHighlightAbsolute = max(0, highlightedRange.start - plainOffset)
            min(text.length, nextHighlightAbsolute).takeIf { it > localIndex } ?: text.length
        }
        val part = text.substring(localIndex, nextLocalIndex)
        if (shouldHighlight) {
            val pushed = pushStyle(SpanStyle(background = highlightColor))
            try {
                append(hyphenation.hyphenate(part, language))
            } finally {
                pop(pushed)
            }
        } else {
            append(hyphenation.hyphenate(part, language))
        }
        localIndex = nextLocalIndex
    }
}

fun buildReaderContentPlan(book: Fb2Book): ReaderContentPlan {
    val elements = mutableListOf<ReaderElement>()
    val sentences = mutableListOf<ReadAloudSentence>()
    // One pending-pause holder is shared across every section and block, so a star break at the
    // end of one section still delays the first spoken text of the next.
    val pendingInitialPauseMillis = MutableLong()
    // Cover takes item 0 and the spacer item 1, so section content starts at index 2, and sentence
    // itemIndex values count these too.
    elements += ReaderElement.Cover
    elements += ReaderElement.FixedSpacer(6)
    book.sections.forEach { section -> addSection(elements, sentences, pendingInitialPauseMillis, section, depth = 0) }
    elements += ReaderElement.FixedSpacer(22)
    return ReaderContentPlan(
        elements = elements,
        sentences = sentences,
    )
}

/**
 * A Long that addSection and addTextSentences share through the whole recursion and update.
 */
private class MutableLong(var value: Long = 0L)

private fun addSection(
    elements: MutableList<ReaderElement>,
    sentences: MutableList<ReadAloudSentence>,
    pendingInitialPauseMillis: MutableLong,
    section: Fb2Section,
    depth: Int,
) {
    val title = section.title?.takeIf { it.isNotBlank() }
    if (title != null) {
        // elements.size before the append is the index the title will occupy, which is how a
        // sentence points to its LazyColumn item.
        val sourceBlockIndex = elements.size
        elements += ReaderElement.SectionTitle(title = title, depth = depth)
        sentences += ReadAloudSentence(
            index = sentences.size,
            itemIndex = sourceBlockIndex,
            start = 0,
            // The title is shown upper-cased, which can be longer (ß becomes SS).
            endExclusive = title.uppercase().length,
            text = title,
            pauseBeforeMillis = pendingInitialPauseMillis.value + HeadingPauseBeforeMillis,
            pauseAfterMillis = HeadingPauseAfterMillis,
        )
        // The title consumes the pending pause, so the first paragraph under it is not delayed
        // again.
        pendingInitialPauseMillis.value = 0L
    } else {
        // Untitled sections get a divider and no sentence, so a pending pause waits for the next
        // spoken text.
        elements += ReaderElement.SectionSeparator
    }

    /**
     * sourceBlockIndex is read before each branch appends its element; images and empty lines add
     * elements but no sentences.
     */
    readableBlocks(section).forEach { block ->
        val sourceBlockIndex = elements.size
        when (block) {
            is Fb2Block.Paragraph -> {
                addTextSentences(
                    sentences,
                    sourceBlockIndex,
                    block.content,
                    pendingInitialPauseMillis = pendingInitialPauseMillis,
                )
                elements += ReaderElement.Paragraph(block.content, depth)
            }

            is Fb2Block.Subtitle -> {
                // Heading pauses are added to every sentence of a subtitle, not only the first.
                addTextSentences(
                    sentences,
                    sourceBlockIndex,
                    block.content,
                    pauseBeforeMillis = HeadingPauseBeforeMillis,
                    pauseAfterMillis = HeadingPauseAfterMillis,
                    pendingInitialPauseMillis = pendingInitialPauseMillis,
                )
                elements += ReaderElement.Subtitle(block.content)
            }

            is Fb2Block.Image -> elements += ReaderElement.BookImage(block.image)
            Fb2Block.EmptyLine -> elements += ReaderElement.FixedSpacer(16)
        }
    }

    /**
     * Children follow their parent's blocks one depth level deeper, giving a depth-first,
     * parent-first order.
     */
    section.sections.forEach { child -> addSection(elements, sentences, pendingInitialPauseMillis, child, depth + 1) }
}

private fun addTextSentences(
    sentences: MutableList<ReadAloudSentence>,
    sourceBlockIndex: Int,
    text: Fb2Text,
    pauseBeforeMillis: Long = 0L,
    pauseAfterMillis: Long = 0L,
    pendingInitialPauseMillis: MutableLong? = null,
) {
    // Offsets are taken on the concatenated span text, the same text that toAnnotatedString
    // counts.
    val source = plainText(text)
    // A line of asterisks is not read; it only adds a pause before the next sentence.
    if (source.isReadAloudPauseBreak()) {
        // Taking the maximum means several star lines in a row still give a single 1200 ms pause;
        // without a holder, the line is simply dropped.
        pendingInitialPauseMillis?.let { pending ->
            pending.value = maxOf(pending.value, StarBreakPauseMillis)
        }
        return
    }
    // start and endExclusive keep the untrimmed range for highlighting while the stored text is
    // trimmed; a sentence whose spoken form is empty is skipped and leaves the pending pause in
    // place.
    sentenceRanges(source).forEach { range ->
        val value = source.substring(range.start, range.endExclusive)
            .trim()
        val spokenValue = value.toReadAloudSpokenText()
        if (spokenValue.isNotEmpty()) {
            // Only the first spoken sentence receives the pending pause, which is reset to zero
            // here.
            val initialPauseMillis = pendingInitialPauseMillis?.value ?: 0L
            pendingInitialPauseMillis?.value = 0L
            sentences += ReadAloudSentence(
                index = sentences.size,
                itemIndex = sourceBlockIndex,
                start = range.start,
                endExclusive = range.endExclusive,
                text = value,
                spokenText = spokenValue,
                pauseBeforeMillis = pauseBeforeMillis + initialPauseMillis,
                pauseAfterMillis = pauseAfterMillis + range.pauseAfterMillis,
            )
        }
    }
}

private fun plainText(text: Fb2Text): String = text.spans.joinToString(separator = "") { it.text }

/**
 * For example, "* * *" trims to five characters, all stars or spaces, and counts; "**" is too
 * short, and a blank line trims to empty and does not count.
 */
private fun String.isReadAloudPauseBreak(): Boolean {
    val value = trim()
    return value.length >= 3 && value.all { it == '*' || it.isWhitespace() }
}

/**
 * Runs of two or more dots and each ellipsis character become one period, so "Wait... what…" is
 * spoken as "Wait. what.".
 */
private fun String.toReadAloudSpokenText(): String =
    replace(Regex("\\.{2,}"), ".")
        .replace('\u2026', '.')
        .trim()

// Splits text into sentences, keeping closing quotes and brackets with the sentence they end.
private fun sentenceRanges(value: String): List<ReaderSentenceRange> {
    val result = mutableListOf<ReaderSentenceRange>()
    // start marks the current sentence's first non-blank character, and index scans ahead for a
    // terminator.
    var start = 0
    var index = 0

    fun skipLeadingWhitespace() {
        while (start < value.length && value[start].isWhitespace()) start += 1
    }

    skipLeadingWhitespace()
    index = start
    while (index < value.length) {
        val char = value[index]
        // For the text Hi! "Yes." Ok, the '!' at 2 gives range 0 to 3. start then skips the space
        // to 4, and the '.' at 8 ends at 9, with the closing quote extending the range to 10. The
        // trailing Ok has no terminator and becomes 11 to 13 at the end.
        if (char.isSentenceTerminator()) {
            var end = value.sentenceTerminatorEnd(index)
            // Two or more dots, or the ellipsis character, add a 350 ms pause after the sentence;
            // for "Wait..." the dots at 4 to 6 end at 7 and qualify, while a lone period adds
            // nothing.
            val pauseAfterMillis = if (value.hasReadAloudEllipsisAt(index, end)) {
                EllipsisPauseAfterMillis
            } else {
                0L
            }
            // Closing quotes and brackets right after the terminator join this sentence instead of
            // starting the next.
            while (end < value.length && value[end] in "\"'»”’)]}") end += 1
            result += ReaderSentenceRange(
                start = start,
                endExclusive = end,
                pauseAfterMillis = pauseAfterMillis,
            )
            start = end
            skipLeadingWhitespace()
            index = start
        } else {
            index += 1
        }
    }

    // Text after the last terminator becomes a final range with no extra pause; empty or all-blank
    // input gives an empty list.
    if (start < value.length) {
        result += ReaderSentenceRange(start, value.length)
    }

    return result
}

/**
 * Only a run of periods is extended, so "..." is one terminator three characters long, while '!',
 * '?' and the ellipsis character end after one character.
 */
private fun String.sentenceTerminatorEnd(index: Int): Int {
    if (this[index] != '.') return index + 1
    var end = index + 1
    while (end < length && this[end] == '.') end += 1
    return end
}

private fun Char.isSentenceTerminator(): Boolean =
    this == '.' || this == '!' || this == '?' || this == '\u2026'

private fun String.hasReadAloudEllipsisAt(
    index: Int,
    end: Int,
): Boolean = when {
    this[index] == '\u2026' -> true
    this[index] == '.' -> end - index >= 2
    else -> false
}

/**
 * Flattens the section tree parent-first, each section followed by its descendants with depth
 * rising one per level; untitled sections get a label built from their index among their siblings,
 * not from their position in the flat list.
 */
internal fun flattenSections(sections: List<Fb2Section>, depth: Int = 0): List<ChapterEntry> =
    sections.flatMapIndexed { index, section ->
        val entry = ChapterEntry(
            title = section.title?.takeIf { it.isNotBlank() } ?: strings.sectionFallback(index),
            section = section,
            depth = depth,
        )
        listOf(entry) + flattenSections(section.sections, depth + 1)
    }

/**
 * Structured blocks are used when present; otherwise every image is listed before every paragraph,
 * and each paragraph becomes a single unstyled span.
 */
private fun readableBlocks(section: Fb2Section): List<Fb2Block> {
    if (section.blocks.isNotEmpty()) return section.blocks
    return section.images.map { Fb2Block.Image(it) } +
        section.paragraphs.map { Fb2Block.Paragraph(Fb2Text(listOf(Fb2TextSpan(it)))) }
}

/**
 * Pauses in milliseconds for the read-aloud sentences: after an ellipsis, before and after
 * headings, and for a star break.
 */
private const val EllipsisPauseAfterMillis = 350L
private const val HeadingPauseBeforeMillis = 1_000L
private const val HeadingPauseAfterMillis = 600L
private const val StarBreakPauseMillis = 1_200L
/**
 * Each check runs once, on first use, against the start of the platform name; a platform matching
 * neither gets the non-Android text style and no soft-hyphen dashes.
 */
private val isAndroidPlatform: Boolean by lazy { getPlatform().name.startsWith("Android") }
private val isDesktopPlatform: Boolean by lazy { getPlatform().name.startsWith("Java") }
