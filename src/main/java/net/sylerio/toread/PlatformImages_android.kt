package net.sylerio.toread

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import net.sylerio.toread.fb2.Fb2Binary

/**
 * Null when the payload is not valid Base64 or not an image Android can decode.
 */
fun Fb2Binary.decodeBookImage(): ImageBitmap? =
    runCatching { imageBytes() }.getOrNull()
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?.asImageBitmap()
