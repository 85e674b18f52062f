/*
 * Holds a decoded book image together with its raw bytes, MIME type and title.
 */
package net.sylerio.toread

import androidx.compose.ui.graphics.ImageBitmap

data class ViewedBookImage(
    val bitmap: ImageBitmap,
    val bytes: ByteArray,
    val mimeType: String,
    val title: String,
    )
