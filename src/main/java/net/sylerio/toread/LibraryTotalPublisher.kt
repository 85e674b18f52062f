/*
 * Waits for the file count, stores it as the shared total and emits progress again with that total
 * attached.
 */
package net.sylerio.toread

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Deferred

internal suspend fun publishLibraryTotal(
    totalJob: Deferred<Int?>,
    totalFiles: AtomicInteger,
    latestProgress: AtomicReference<LibraryScanProgress?>,
    onProgress: (LibraryScanProgress) -> Unit,
) {
    val total = totalJob.await() ?: return
    totalFiles.set(total)
    val progress = latestProgress.get()
        ?.copy(totalFiles = total)
        ?: LibraryScanProgress(0, 0, 0, 0, totalFiles = total)
    emitLibraryProgress(totalFiles, latestProgress, onProgress, progress)
}
