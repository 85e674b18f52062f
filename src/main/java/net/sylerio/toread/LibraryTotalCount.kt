/*
 * Counts supported book files under a content URI or a file path, and turns any failure into null
 * so the total stays unknown.
 */
package net.sylerio.toread

import android.net.Uri
import java.io.File

import net.sylerio.toread.storage.jdbc.LibraryScanner

internal fun countLibraryTotal(path: String): Int? = runCatching {
    if (isContentUri(path)) {
        countContentTree(Uri.parse(path))
    } else {
        LibraryScanner.countSupportedBookFiles(File(path))
    }
}.getOrNull()
