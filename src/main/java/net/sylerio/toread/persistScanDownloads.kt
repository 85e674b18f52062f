/*
 * Forwards the flag unchanged to saveScanDownloadsAutomatically, suspending until it returns.
 */
package net.sylerio.toread

suspend fun persistScanDownloads(next: Boolean) {
    saveScanDownloadsAutomatically(next)
}
