/*
 * Wraps the shared total counter, the latest-progress holder and the callback in a function
 * object. This lets a content-tree scan report progress through the same emitLibraryProgress call
 * that the file scan uses.
 */
package net.sylerio.toread

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class LibraryProgressReporter(
    private val totalFiles: AtomicInteger,
    private val latestProgress: AtomicReference<LibraryScanProgress?>,
    private val onProgress: (LibraryScanProgress) -> Unit,
) : (LibraryScanProgress) -> Unit {
    override fun invoke(progress: LibraryScanProgress) {
        emitLibraryProgress(totalFiles, latestProgress, onProgress, progress)
    }
}
