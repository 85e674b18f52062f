/*
 * Scans one library folder and returns counts of scanned, imported, skipped and failed files.
 * Content URIs go to the content-tree scanner. Plain paths are scanned through the library
 * database, after external file access is checked when the path needs it. Both routes send
 * progress through emitLibraryProgress with the shared total counter and latest-progress holder,
 * and the total is read only after the scan ends.
 */
package net.sylerio.toread

import android.net.Uri
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import net.sylerio.toread.storage.jdbc.LibraryScanner

internal suspend fun scanLibrarySubtreeReport(
    path: String,
    totalFiles: AtomicInteger,
    latestProgress: AtomicReference<LibraryScanProgress?>,
    onProgress: (LibraryScanProgress) -> Unit,
): LibraryScanReport = if (isContentUri(path)) {
    scanLibraryContentTree(Uri.parse(path), LibraryProgressReporter(totalFiles, latestProgress, onProgress))
} else {
    // The `!= true` check also fails when no directory chooser exists, so in that case the scan
    // ends with the access error.
    if (requiresExternalFileAccess(path) && directoryChooser?.ensureExternalFileAccess() != true) {
        error(strings.allFilesAccessRequired(path))
    }
    openLibraryDatabase().useLibrary { database ->
        LibraryScanner(database, ScannerLogger)
            .scanSubtree(File(path)) { progress ->
                emitLibraryProgress(
                    totalFiles = totalFiles,
                    latestProgress = latestProgress,
                    onProgress = onProgress,
                    progress = progress.toLibraryScanProgress(),
                )
            }
            .let { summary ->
                LibraryScanReport(
                    summary.scannedFiles,
                    summary.importedFiles,
                    summary.skippedFiles,
                    summary.failedFiles,
                    // A negative total is reported as unknown.
                    totalFiles.get().takeIf { it >= 0 },
                )
            }
    }
}
