package net.sylerio.toread

import net.sylerio.toread.fb2.Fb2Binary
import net.sylerio.toread.fb2.Fb2Book

// Prefers the declared cover image, falling back to the first image in the body.
fun Fb2Book.libraryCoverBinary(): Fb2Binary? =
    (coverImages.firstOrNull() ?: bodyImages.firstOrNull())?.let { binaryFor(it) }
