/*
 * Carries three file counts from a library rescan: scanned, updated and failed.
 */
package net.sylerio.toread

data class LibraryRescanReport(
    val scannedFiles: Int,
    val updatedFiles: Int,
    val failedFiles: Int
)
