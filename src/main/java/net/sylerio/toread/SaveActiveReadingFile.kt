/*
 * Stores the given file id as the active reading file.
 */
package net.sylerio.toread

suspend fun saveActiveReadingFile(fileId: String) {
    saveActiveReadingFileId(fileId)
}
