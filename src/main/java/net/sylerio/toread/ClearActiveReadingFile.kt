/*
 * Clears the stored active reading file by saving a null id.
 */
package net.sylerio.toread

suspend fun clearActiveReadingFile() {
    saveActiveReadingFileId(null)
}
