/*
 * Lists three ways a file can be kept on import.
 */
package net.sylerio.toread.storage

enum class BookImportPolicy { LINK, COPY, STORE_BLOB }
