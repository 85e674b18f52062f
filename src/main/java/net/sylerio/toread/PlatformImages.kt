/*
 * Names the default book file and decodes an FB2 binary's base64 text into raw image bytes.
 */
package net.sylerio.toread

import kotlin.io.encoding.Base64
import net.sylerio.toread.fb2.Fb2Binary

internal const val DefaultBookFileName = "Maraini_Zapiski-Terezy-Numy.G7vc8A.872381.fb2.zip"

internal fun Fb2Binary.imageBytes(): ByteArray = Base64.decode(base64)
