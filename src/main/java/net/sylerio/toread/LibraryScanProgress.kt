/*
 * Scan counts as plain values; currentFile and totalFiles default to null when they are omitted.
 */
package net.sylerio.toread

data class LibraryScanProgress(
    val scannedFiles: Int,
    val importedFiles: Int,
    val skippedFiles: Int,
    val failedFiles: Int,
    val currentFile: String? = null,
    val totalFiles: Int? = null
)
