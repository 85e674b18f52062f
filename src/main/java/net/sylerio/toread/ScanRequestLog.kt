/*
 * Writes a library log entry naming the path that a scan was requested for.
 */
package net.sylerio.toread

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.logScanRequest(path: String) {
    appendLibraryLog("scan requested path=$path")
}
