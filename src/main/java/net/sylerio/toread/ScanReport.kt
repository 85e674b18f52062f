package net.sylerio.toread

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Progress is only published while the scan job is still running.
internal fun reportScanProgress(
    scope: CoroutineScope,
    progress: LibraryScanProgress,
    scanJob: MutableState<Job?>,
    activeScan: MutableState<LibraryScanProgress?>,
) {
    scope.launch {
        val currentJob = scanJob.value
        // Checked when the coroutine runs, so late progress after completion, cancellation or a
        // null job is dropped.
        if (currentJob?.isActive == true) {
            activeScan.value = progress
        }
    }
}
