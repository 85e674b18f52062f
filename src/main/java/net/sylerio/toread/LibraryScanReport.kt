/*
 * Holds the same counts as LibraryScanProgress, but has no currentFile field.
 */
package net.sylerio.toread

data class LibraryScanReport(
    val scannedFiles: Int,
    val importedFiles: Int,
    val skippedFiles: Int,
    val failedFiles: Int,
    val totalFiles: Int? = null
)
