/*
 * Keeps imported book files in a content-addressed store under the library's objects directory,
 * named by the SHA-256 hex digest of their bytes. importFile streams the source into a temp file
 * while hashing it, then moves the temp file to objects/<first two hex chars>/<digest>. If that
 * path already exists, the existing copy is kept, so identical content is stored once.
 * fileForObject and exists work out the same path from an id alone.
 */
package net.sylerio.toread.storage.jdbc

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal class ManagedBookObjectStore(private val libraryDirectory: File) {
    private val objectsDirectory = File(libraryDirectory, "objects")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun importFile(source: File): ManagedBookObject {
        require(source.isFile) { "Book source is not a file: ${source.path}" }
        objectsDirectory.mkdirs()

        // Creating the temp file inside objectsDirectory keeps it on the same file system as the
        // final path, which lets renameTo move it instead of needing the copy fallback.
        val tempFile = File.createTempFile("book-object-", ".tmp", objectsDirectory)
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            var sizeBytes = 0L
            source.inputStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Hashing and writing happen in the same pass, so the digest always matches
                    // exactly the bytes written to the temp file.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        sizeBytes += read
                    }
                }
            }

            val objectSha256 = digest.digest().toHex()
            val objectRelativePath = relativeObjectPath(objectSha256)
            val objectFile = File(libraryDirectory, objectRelativePath)
            objectFile.parentFile?.mkdirs()
            // Duplicate content hashes to the same path, so an existing object is kept and the new
            // temp copy is dropped.
            if (objectFile.exists()) {
                tempFile.delete()
            } else if (!tempFile.renameTo(objectFile)) {
                // Fall back to copying when the rename fails
                tempFile.copyTo(objectFile)
                tempFile.delete()
            }

            return ManagedBookObject(
                objectId = objectSha256,
                relativePath = objectRelativePath,
                sizeBytes = sizeBytes,
            )
        } catch (e: Throwable) {
            // Any failure, including during the move, deletes the temp file before rethrowing.
            tempFile.delete()
            throw e
        }
    }

    fun fileForObject(objectId: String): File = File(libraryDirectory, relativeObjectPath(objectId))

    fun exists(objectId: String): Boolean = fileForObject(objectId).isFile

    // Objects are grouped into subdirectories named by the first two characters of the id
    private fun relativeObjectPath(objectId: String): String {
        // For example, id "ab12cd" becomes "objects/ab/ab12cd".
        return "objects/${objectId.take(2)}/$objectId"
    }
}

/**
 * Masking with 0xff maps a signed byte into 0..255, and padStart keeps two digits, so -1 gives
 * "ff" and 10 gives "0a".
 */
private fun ByteArray.toHex(): String = joinToString("") { byte ->
    byte.toInt().and(0xff).toString(16).padStart(2, '0')
}
