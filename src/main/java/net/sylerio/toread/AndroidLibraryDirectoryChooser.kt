/*
 * Suspending contract for choosing a directory path, which may be null, and confirming external
 * file access.
 */
package net.sylerio.toread

interface AndroidLibraryDirectoryChooser {
    suspend fun chooseDirectory(): String?

    suspend fun ensureExternalFileAccess(): Boolean
}
