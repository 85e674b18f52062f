/*
 * Holds a managed book object's id, relative path and size in bytes.
 */
package net.sylerio.toread.storage.jdbc

data class ManagedBookObject(
    val objectId: String,
    val relativePath: String,
    val sizeBytes: Long,
)
