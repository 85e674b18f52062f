/*
 * Shows one book image full-screen on black, with zoom, pan, keyboard shortcuts and a
 * copy-to-clipboard action. Scale and offset are state keyed to the image, so passing a different
 * image starts it fitted and centred. Every zoom path (pinch, toolbar buttons, plus and minus
 * keys) goes through setScale, and every drag or pinch pan goes through panBy, so the clamping and
 * reset rules live in one place. The graphicsLayer on the Image reads both values on each frame.
 * Copying runs in a coroutine and reports its outcome through the snackbar.
 */
package net.sylerio.toread

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Scale bounds enforced by setScale; 1 means the image is drawn at its fitted size.
 */
private const val MinImageScale = 1f
private const val MaxImageScale = 8f

@Composable
fun ImageViewer(
    image: ViewedBookImage,
    onBack: () -> Unit,
) {
    // Keying remember on image discards the zoom and pan of the previous image.
    var scale by remember(image) { mutableStateOf(MinImageScale) }
    var offset by remember(image) { mutableStateOf(Offset.Zero) }
    val focusRequester = remember { FocusRequester() }
    val snackbarHostState = remember { SnackbarHostState() }
    val copyScope = rememberCoroutineScope()

    // Returning to the original size also drops any panning offset.
    fun setScale(target: Float) {
        // For example, 7 × 1.25 = 8.75 is clamped to 8, and 1 / 1.25 = 0.8 is clamped to 1.
        // coerceIn returns the bound itself, so the exact equality test on the next line holds
        // after any zoom-out that reaches the floor.
        scale = target.coerceIn(MinImageScale, MaxImageScale)
        if (scale == MinImageScale) offset = Offset.Zero
    }

    // Panning is ignored at fitted size and any leftover offset is cleared, so an unzoomed image
    // stays centred.
    fun panBy(delta: Offset) {
        if (scale > MinImageScale) {
            offset += delta
        } else {
            offset = Offset.Zero
        }
    }

    // copyImageToClipboard is expected to return a Boolean, which picks the snackbar text.
    // showSnackbar suspends until the message is dismissed, so the launch keeps the key handler
    // and button click from blocking.
    fun copyCurrentImage() {
        copyScope.launch {
            val copied = copyImageToClipboard(
                image.bytes,
                image.mimeType,
                image.title,
            )
            snackbarHostState.showSnackbar(
                if (copied) strings.imageCopied else strings.copyFailed,
                duration = SnackbarDuration.Short,
            )
        }
    }

    // zoom is a per-event factor that multiplies the current scale, and the rotation argument is
    // ignored. Because setScale runs first, a pinch that brings the scale down to 1 also has its
    // pan discarded by panBy.
    val transformableState = rememberTransformableState { zoom, pan, _ ->
        setScale(scale * zoom)
        panBy(pan)
    }

    // Focus is requested for each new image so the preview key handler receives keys without the
    // user clicking first.
    LaunchedEffect(image) {
        focusRequester.requestFocus()
    }

    Scaffold(
        topBar = {
            ThemedTopBarSurface {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = onBack,
                        content = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.back)
                        }
                    )
                    Text(
                        text = image.title,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Each press multiplies the scale by 1.25. Going from 1 to the maximum of 8
                    // takes 10 presses, since 1.25^9 ≈ 7.45 and the tenth press is clamped to 8.
                    IconButton(
                        onClick = { setScale(scale * 1.25f) },
                        content = {
                            Icon(Icons.Default.ZoomIn, contentDescription = strings.zoomIn)
                        }
                    )
                    // Disabled at fitted size because dividing would only be clamped straight back
                    // to 1.
                    IconButton(
                        onClick = { setScale(scale / 1.25f) },
                        enabled = scale > MinImageScale,
                        content = {
                            Icon(Icons.Default.ZoomOut, contentDescription = strings.zoomOut)
                        }
                    )
                    IconButton(
                        onClick = { copyCurrentImage() },
                        content = {
                            Icon(Icons.Default.ContentCopy, contentDescription = strings.copyImage)
                        }
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.Black)
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key before children see it. Returning false lets
                    // unhandled keys continue to propagate.
                    when {
                        event.key == Key.Escape -> {
                            onBack()
                            true
                        }
                        // Equals is accepted as well, since plus is typed as shift+equals on
                        // common layouts.
                        event.key == Key.Plus || event.key == Key.Equals -> {
                            setScale(scale * 1.25f)
                            true
                        }
                        event.key == Key.Minus -> {
                            setScale(scale / 1.25f)
                            true
                        }
                        // Accepting either Ctrl or Meta lets both the Ctrl+C and Command+C
                        // conventions trigger the copy.
                        event.key == Key.C && (event.isCtrlPressed || event.isMetaPressed) -> {
                            copyCurrentImage()
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
                .transformable(transformableState)
                .pointerInput(image, scale) {
                    // The pointerInput keys restart this detector whenever the image or scale
                    // changes, so the lambda always sees the current scale.
                    detectDragGestures { change, dragAmount ->
                        if (change.positionChange() != Offset.Zero) {
                            // The change is consumed only when the pointer actually moved, so
                            // ancestors do not also act on the drag.
                            change.consume()
                        }
                        panBy(dragAmount)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Fit sets the base size. The graphicsLayer then scales that size and
            // translates it by the pan offset.
            Image(
                bitmap = image.bitmap,
                contentDescription = image.title,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Both axes use the same factor, so the aspect ratio set by Fit is kept at
                        // every zoom level.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
