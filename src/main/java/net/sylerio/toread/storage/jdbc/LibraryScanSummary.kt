/*
 * Holds per-file counts from a library scan, plus the file in progress if one is set.
 */
package net.sylerio.toread.storage.jdbc

data class LibraryScanSummary(
    val scannedFiles: Int,
    val importedFiles: Int,
    val skippedFiles: Int,
    val failedFiles: Int,
    val currentFile: String? = null,
)
